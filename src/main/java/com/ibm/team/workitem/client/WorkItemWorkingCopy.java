package com.ibm.team.workitem.client;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;

import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Working copies hold a local copy of a work item's <code>IWorkItem</code>.
 * Once a working copy is changed, it can be saved using the <code>save()</code> method. 
 * 
 * @see IWorkItemWorkingCopyManager
 * @see IWorkItem
 */
public interface WorkItemWorkingCopy extends IAdaptable {
	
	/**
	 * Returns the work item in this working copy
	 * @return the work item in this working copy
	 */
	public IWorkItem getWorkItem();
	
	/**
	 * Tests if the working copy is dirty
	 * @return <code>true</code> if the working copy is dirty, otherwise <code>false</code>
	 */
	public boolean isDirty();

	/**
	 * Tests if the working copy is stale
	 * @return <code>true</code> if the working copy is stale, otherwise <code>false</code>
	 */
	public boolean isStale();

	/**
	 * Sets the workflow action to perform when the working copy is saved.
	 * @param id the identifier of the action
	 */
	public void setWorkflowAction(String id);
	
	/**
	 * Returns the workflow action to perform for this work item
	 * @return an action identifier
	 */
	public String getWorkflowAction();
	
	/**
	 * Returns the additional save parameters for this work item.
	 */
	public Set<String> getAdditionalSaveParameters();
	
	/**
	 * Returns the current work item references
	 * @return the current work item references
	 */
	public IWorkItemReferences getReferences();
	
	/**
	 * Returns whether the references are set.
	 * @return true if references are already set
	 */
	public boolean isReferencesSet();
	
	/**
	 * Adds the specified working copy listener to the working copy.
	 * 
	 * @param listener the listener to notify
	 */
	public void addWorkingCopyListener(IWorkingCopyListener listener);
	
	/**
	 * Removes the specified working copy listener from the working copy.
	 * 
	 * @param listener the listener to remove
	 */
	public void removeWorkingCopyListener(IWorkingCopyListener listener);

	/**
	 * Adds the specified e-Signature dialog launch listener to the working copy.
	 * 
	 * @param listener the listener to notify
	 */
	public void addLaunchESignatureDialogListener(ILaunchESignatureDialogListener listener);
	
	/**
	 * Removes the specified e-Signature dialog launch listener from the working copy.
	 * 
	 * @param listener the listener to remove
	 */
	public void removeLaunchESignatureDialogListener(ILaunchESignatureDialogListener listener);
	
	/**
	 * Tells all ILaunchESignatureDialogListeners to launch the
	 * e-Signature dialog
	 */
	public void fireLaunchESignatureDialogEvent();
	
	/**
	 * Return the team repository for this working copy
	 * @return repository in which working copy is located
	 */
	public ITeamRepository getTeamRepository();
	
	/**
	 * Save this working copy to the repository.
	 * @param monitor the progress monitor to use
	 * @return the status of the operation
	 */
	public IDetailedStatus save(IProgressMonitor monitor);
	
    /**
	 * Delete the work item associated with this working copy from the repository.
	 * @param monitor the progress monitor to use
	 * @return the status of the operation
	 */
	public IStatus delete(IProgressMonitor monitor);
	
	/**
	 * Access to the dependent items of this <code>WorkItemWorkingCopy</code>.
	 *
	 * @see IDependentItems
	 */
	public IDependentItems getDependentItems();
	
}
