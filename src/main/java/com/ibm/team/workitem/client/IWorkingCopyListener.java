package com.ibm.team.workitem.client;

/**
 *  Interface to listen to changes to working copies.
 */
public interface IWorkingCopyListener {
	
	/**
	 * Called for every working copy change the manager reports to this listener.
	 */
	public void workingCopyEvent(WorkingCopyEvent event);
	
}
