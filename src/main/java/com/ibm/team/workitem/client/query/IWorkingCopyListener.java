package com.ibm.team.workitem.client.query;

/**
 * Listener for {@link IQueryDescriptorWorkingCopy} events.
 * 
 */
public interface IWorkingCopyListener {

    /**
     * Called if there are changes to the query descriptor working copy.
     * 
     * @param event
     * @see WorkingCopyChangeEvent
     */
    public void workingCopyChanged(WorkingCopyChangeEvent event);
    
}
