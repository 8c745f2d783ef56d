package com.ibm.team.workitem.client;

/**
 * A listener interface allowing clients to be notified when various work item 
 * events occur.
 * <p>
 * Do not directly implement this interface.  Clients will receive the events of interest 
 * and may use those events to react to and take additional processing.  
 * 
 */
public interface IWorkItemListener {
	
	/**
	 * This can be used in combination with a check on event.getAttributeId() == someId in order to listen for a specific change.
	 * 
	 * @param event the change event
	 */
	void workItemAttributeChanged(WorkItemChangeEvent event);

    /**
	 * Clients must provide an appropriate implementation of this method.
	 * <p>
	 * This method is not called unless an IAttributeDependencies instance is registered using the method 
	 * IWorkItemType.setAttributeDependenciesProvider prior to calling IWorkItemType.createWorkItem
	 * (or a similar method that results in the workingCopy being created.)
	 * </p><p>
	 * Note however that a possibly more efficient way to implement change listeners that needs 
	 * to be called only per work item (i.e. not per attribute) is to make use of 
	 * WorkItemWorkingCopy.addWorkingCopyListener()
	 * 
	 * @param event the change event
	 */
    void workItemAttributeDependencyChanged(WorkItemChangeEvent event);
    
}
