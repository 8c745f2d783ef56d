package com.ibm.team.workitem.client;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.MultiStaleDataException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The manager used to obtain work item working copies.
 * 
 * <p>Lifecycle of a WorkingCopyManager
 * <ol>
 * <li>
 * via {@link #connect connect(IWorkItemHandle , ItemProfile<IWorkItem> , IProgressMonitor )} - 
 * getting the working copy from store. See {@link #getWorkingCopy getWorkingCopy(IWorkItemHandle h)} 
 * if it is already on the local store, nothing will be done.<BR>
 * Everyhing is done on the local store, no working copy and no current is sent to the server. 
 * </li>
 * <li>modify the items in the working copy (reachable via TBD method)</li>
 * <li>
 * via {@link #save save(WorkItemWorkingCopy[], IProgressMonitor)}:
 *  <ol> 
 *    <li>explicit {@link #save save} called by the client
 *    <li>implicit save when manager gets disconnected 
 *        <ul>
 *        <li>all save happen with the current version of the working item from the RTC server. This might fail if the current version
 *            changed. The current API does not allow to set another base version.</li> 
 *        <li>After successful update, the working copy will contain the current state with all changes applied.</li>
 *        <li>After unsuccessful update, the working copy wil contain the the local changes to the working copy.
 *            The working copy will be in a local state and need a new connect to the current version.
 *            This might give a stale data issue, save before going to current/after the current progress monitor shows
 *            done or a dialog is different to a save.
 *        </ul>
 *  </ol>
 * </li>
 * <li>repeat as needed before disconnecting</li>
 * <li>{@link #disconnect disconnect(IWorkItemHandle h)}  does an implicit save (if needed)
 *    <ul>
 *    <li>on local items within a Displayed UI element will do nothing as more will be needed</li>
 *    <li>if not, will cancel work on the local copy - if bogus data has been introduced it will be lost!</li>
 *    </ul>
 *  </li>
 * </ol>
 * </p>
 * <p>Now also tentative workitems can be managed unmodified and normal part of the manager.
 * Same as server side tentative workitem is a little bit different but still not recommended
 * to modify.
 * </p> 
 * 
 */
public interface IWorkItemWorkingCopyManager {

	/**
	 * Asynchronous connecting the given items to the working copy manager.
	 * The data will be resolved with the given ItemProfile into the server
	 * and into the local work item working copy if the connect parameters
	 * will not match the already stored profile<BR>
	 * This method start a async job for the given work item.
	 * The working copy will be filtered, if the profile and the repository differ.
	 * 
	 * <p>
	 * This method also creates a working copy for the server shadow work item
	 * </p>
	 * <p>
	 * Notification from the server will be received by not exposed listeners
	 * to ensure the valid data (no server changes).</BR>
	 * For server changes, the user has to register via {@link #addWorkingCopyListener}
	 * a listener that get informed, if there are server changes. </BR>
	 * This is also needed if there are local changes, since server changes are not allowed for local changes.</BR>
	 * Additional the client can register the listener via {@link #addWorkItemListener} 
	 * The listener registered for attributes changes from the server is a co-listener and not the owner.
	 * If the client need to track server changes, it has to register an owning listener via {@link #addWorkingCopyListener}.
	 * </p>
	 * 
	 * @param handle of the item to be connected
	 * @param profile - the profile that should be loaded.
	 * @param monitor progress monitor *required*
	 */
    void connect(IWorkItemHandle handle, ItemProfile<IWorkItem> profile, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
	 * Asynchronous connecting the given items to the working copy manager.
	 * The data will be resolved with the given ItemProfile into the server
	 * and into the local work item working copy if the connect parameters
	 * will not match the already stored profile<BR>
	 * This method start a async job for all given work items. See {@link #connect(IWorkItemHandle, ItemProfile, IProgressMonitor)}
	 * for more details.
	 * 
	 * @param handles list of items to be connected
	 * @param profile - the profile that should be loaded.
	 * @param monitor progress monitor *required*
	 */
    void connect(List<? extends IWorkItemHandle> handles, ItemProfile<IWorkItem> profile, IProgressMonitor monitor) throws TeamRepositoryException;
    

    /**
     * Like connect but fetching the current state of the data.</BR>
     * The local item state will be thrown away. Also all local changes will not keep.
     * The client has to make sure to issue this call only after user confirmation or
     * user interaction to have started this call.<BR>
     * Also during processing of this call no server events will be accepted.
     * </p>
     * <p>     
     * This method will be used in an only if exists situation in the manager.
     * </p>
     * 
     * @param handle of the item to be connected
     * @param profile - the profile that should be loaded ore for use.
     * @param monitor progress monitor *required*
     * @throws TeamRepositoryException if there are problems accessing the data from the team repository
     */
    void connectCurrent(IWorkItemHandle handle, ItemProfile profile, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * * Like connect but fetching the current state of the data. See {@link #connectCurrent(IWorkItemHandle, ItemProfile, IProgressMonitor)}
     * 
     * @param handles list of items to be connected
     * @param profile - the profile that should be loaded ore for use.
     * @param monitor progress monitor *required*
     * @throws TeamRepositoryException if there are problems accessing the data from the team repository
     */
    void connectCurrent(List<? extends IWorkItemHandle> handles, ItemProfile<IWorkItem> profile, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Create a new work item. No connect is needed. Initialization will be done using the api of the type.
     * The profile will be set to {@link ItemProfile#WORK_ITEM_EDIT} including shadow/public attributes.
     * If there are server changes to the attributes, the client has to register an owning for the given
     * handle.
     *  
     * @param type the type for the new workitem
     * @param monitor progress monitor
     * @return the handle of the created work item working copy (empty)
     */
    IWorkItemHandle connectNew(IWorkItemType type, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Like {@link #connect(IWorkItemHandle, ItemProfile, IProgressMonitor)} but will succeed only
     * if there are local changes of the working copy fulfilling the server requirements. This means
     * that the local working has the needed profile stored already and the profile will be set 
     * the given one. The attribute filter will be extended to all attributes for possible server
     * updates.<BR>
     * If the local and the requested profiles are incompatible operation, the connect will fail.
     * If no working copy exists, the connect will fail.<BR>
     * This method return <code>true</code> if local changes have been found and the connect
     * operation was successful.
     * 
     * @param handle of the item to be connected
     * @param profile - the profile that should be loaded.
     * @return true if successful or <code>false</code>. Additionally there is a notification send.
     */
    boolean connectLocal(IWorkItemHandle handle, ItemProfile<IWorkItem> profile);
    
	/**
	 * Save the current workingCopy of the given workItem working copies. 
	 * First the workItemWorking copy will be saved to the server and get the resulting work item as
	 * current copy into the manager. 
	 * Then the non mandatory links and the attachements will be added to the work item
	 * and sync'd the resulting working copy into the manager.<BR> 
	 * If there are any remote changes to the local working copies of the list, these changes
	 * will not be saved to the server but notified. It will be the task of the client to decide
	 * how and what to forward to the manager.
	 * <br>
	 * Important!<br>
	 * If the list is given from outside of the manager, e.g. a null or jface viewer, there will
	 * be no local changes rejected. But normally the local changes will be applied.
	 * 
	 * 
	 * @param workingCopies the array of workItems to store to the combined
	 * @param monitor the progress monitor (may be <code>null</code>) 
	 * @return workItemStatus indicating the save status, and an updated work item.
	 * @throws TeamRepositoryException
	 * @throws MultiStaleDataException
	 */
	public IDetailedStatus save(WorkItemWorkingCopy[] workingCopies, IProgressMonitor monitor) throws TeamRepositoryException, MultiStaleDataException;

	/**
	 * Return the {@link WorkItemWorkingCopy} for the given handle or <code>null</code> if none exists.
	 * If a working copy exists it is conencted to the manager.
	 * @param handle The handle of the workItem
	 * @return the WorkItemWorkingCopy 
	 */
	public WorkItemWorkingCopy getWorkingCopy(IWorkItemHandle handle);

	/**
	 * Disconnect the given work item if a working copy is present in the manager.
	 * Save the working copy if local changes exists.
	 * Save the shadow working copy (first) and the public working copy second if needed.
	 * If the save succeeds after an implicit save the current version will be stored in the manager.
	 * <br>
	 * On disconnect the working copy will be removed from the manager and the client will not
	 * receive any more events. it will be the clients responsibility to cleanup it's local
	 * references to the working copy.
	 * <br>
	 * It first disconnects the "shadow work working copy" with public attributes to be modified and 
	 * then disconnects the "primary working copy" with shadow attributes.  Furthermore it can save all 
	 * the dependent working copies (e.g. children of a work item to be disconnected.) 
	 * For example since "start date" and "end date" are dependant on the shadow attributes. 
	 * 
	 * @param handle the handle of the work item
	 */
	public void disconnect(IWorkItemHandle handle);

	/**
	 * Revert the given work ite. Delete all changes, revert the public and shadow working copy.
	 * Client will receive another riginal state of the old work item (will avoid events on multiple
	 * changes of a work copy)
	 * 
	 * @param handle to the work item which local changes to revert 
	 */
	public void revert(IWorkItemHandle handle);
	
	/**
	 * Refresh a work item working copy. This will do two step: revert and notification of
	 * the modified working copy.
	 * 
	 * @param handle
	 */
	void refresh(IWorkItemHandle handle);

	/**
	 * Refresh the local workItem working copy with the version from the server
	 * regardless of local changes.
	 * 
	 * @param handle the handle of the work item
	 * @param monitor the progress monitor
	 * @throws TeamRepositoryException
	 */
	public void refreshWithCurrent(IWorkItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Refresh the links on the work item working copy.
	 * 
	 * @param handle
	 */
	void refreshLinksForGlobalConfigurationChange(IWorkItemHandle handle);
	
	/**
	 * Apply links changes received from the server 
	 *  
	 * @param itemHandle
	 * @param links
	 */
	void applyLinksUpdate(IWorkItemHandle itemHandle, List<ILink> links);
	
	/**
	 * Works like beginCompoundOperation in ICopyOnWriteProcessData2.
	 * It should only be called when the caller knows that the set of attributes for both types is consistent.
	 */
	void beginCompoundWorkItemChange(IWorkItemHandle handle);
	
	/**
	 * Works like endCompoundOperation in ICopyOnWriteProcessData2.
	 */
	void endCompoundWorkItemChange(IWorkItemHandle handle);
	
	/**
	 * Marks the given work items as deleted.
	 * 
	 * @param handles the handles of the deleted work items
	 */
	void markAsDeleted(IWorkItemHandle[] handles);

	/**
	 * Add a listener notified of work item changes.
	 * 
	 * @param workItemListener
	 */
	public void addWorkItemListener(IWorkItemListener workItemListener);

	/**
	 * Remove the listener from receiving events.
	 * 
	 * @param workItemListener
	 */
	public void removeWorkItemListener(IWorkItemListener workItemListener);	
	
	/**
	 * Add a listener notified of work item working copy changes.
	 * 
	 * @param workingCopyListener
	 */
	public void addWorkingCopyListener(IWorkingCopyListener workingCopyListener);

	/**
	 * Remove the listener from receiving events.
	 * 
	 * @param workingCopyListener
	 */
	public void removeWorkingCopyListener(IWorkingCopyListener workingCopyListener);
	
	/**
	 * Disconnects and reverts this manager from listening to and fetching any other work items.
	 * After calling dispose, no valid calls will be serviced and null may be returned.
	 * After calling dispose, workItemWorkingCopies retrieved from the manager may be disposed.
	 * All listeners registered with this manager will be removed.
	 */
	public void dispose();

	/**
	 * Delete the work items. This operation may not be undone, or redone.
	 * 
	 * @param workItemsHandles
	 * @param monitor the progress monitor
	 * @throws TeamRepositoryException
	 */
	List<IDetailedStatus> delete(List<IWorkItemHandle> workItemsHandles, IProgressMonitor monitor) throws TeamRepositoryException;
	
}
