package com.ibm.team.workitem.client;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Client service to access work item library.
 * 
 * Work items are edited using the IWorkItemWorkingCopyManager.  The getWorkItemWorkingCopyManager will
 * retrieve an already existing {@link IWorkItemWorkingCopyManager} or create one, if one does not yet exist.
 * This class also has methods to retrieve work items based on a state, a handle, or a id.
 * 
 * <b>IMPORTANT</b> WorkItem clients get resolved to work item version dto.  Use an item profile when resolving the work item, to further include variations of the work item to fetch.
 * 
 * It is important to know the states:
 * <ul
 * <li>Current - this is the most up-to-date version of the work item that is stored in the team source control repository</li>
 * <li>Working Copy - this is the version of the work item that are upto date with the current and the current with all modifications</li>
 * </ul>
 * 
 * <p>Lifecycle of a WorkingCopyManager:
 * <ul>
 * <li>{@link #connect connect(IWorkItemHandle , ItemProfile<IWorkItem> , IProgressMonitor )} - 
 * get the working copy from store (implicit if need by {@link #getWorkingCopy getWorkingCopy(IWorkItemHandle h)} 
 * if already local nothing will be done</li>
 * <li>modify the items in the working copy (reachable via TBD method)</li>
 * <li>{@link #save save(WorkItemWorkingCopy[], IProgressMonitor)} - implicit save as part of one of the following:
 * 		<ul>
 * 		<li>explicit {@link #save save} all items that are reachable from the current working copy (in one transaction)</li>
 *      <li>explicit {@link #disconnect disconnect} that saves the items in a working set internally to allow possible cross items dependencies in attributes </li>
 * 		</ul>
 * 		all save happen with the current version of the working item from the RTC server. This might fail if the current version
 *      changed. The current API does not allow to set another base version.
 *      After successful update, the working copy will contain the current state with all changes applied.
 * </li>
 * <li>repeat as needed before disconnecting</li>
 * <li>{@link #disconnect disconnect(IWorkItemHandle h)} 
 * 		<ul>
 * 		<li>on local items within a Displayed UI element will do nothing as more will be needed</li>
 * 		<li>if not, will cancel work on the local copy - if bogus data has been introduced it will be lost!</li>
 * 		</ul>
 * including those referenced from the given source working copy  (i.e. does an implicit save on the working set)
 * </li>
 * </ul>
 * 
 * Work item working copies are PUBLIC API and changes to those objects are to be considered API breaking. 
 * 
 * </p><p>
 * Item profiles 
 * <ul>
 * <li>If the item profile of a working copy does not match the given item profile during a {@link #connect connect(IWorkItemHandle, ItemProfile<IWorkItem>, IProgressMonitor}
 *     then the data will get fetched from the current data {@link #connectCurrent(IWorkItemHandle, ItemProfile, IProgressMonitor)}
 *  <li>During a {@link #refresh refresh(IWorkItemHandle)} the profile of the working copy is used to fetch the new data from current.
 *  <li>refreshes and connect will update the current dependent items of this working copy
 *  <li>all connects will clear and apply the initial value of the profile
 * </ul>
 * </p>
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public interface IWorkItemClient extends IWorkItemCommon {

	/**
	 * Get access to the work item working copy manager.  This manager augments the underlying
	 * get work item and is responsible for maintaining working copies of work items.
	 * 
	 * @return IWorkItemWorkingCopyManager
	 */
	IWorkItemWorkingCopyManager getWorkItemWorkingCopyManager();
	
	/**
	 * Create a working copy manager that will listen to a particular set of items..
	 * 
	 * @param name
	 * @param supportLinks
	 * @return the created work item working copy manager.
	 */
	IWorkItemWorkingCopyManager createWorkingCopyManager(String name, boolean supportLinks);

	/**
	 * Submit a stream aka input stream to the RTC server and make a new attachment.
	 * The attachment will be tenturely connect to the work item. After connecting this
	 * work item to the attachment, please save the work item. if the work item is not save
	 * the new attachment is getting removed by the server job.
	 * 
	 * @param projectArea
	 * @param name the name of the attachment
	 * @param description text to be associated with the attachment
	 * @param fileName
	 * @param contentType mime type
	 * @param inputStream the input stream to read the data from
	 * @param monitor the progress monitor
	 * @return the attachment saved
	 * @throws TeamRepositoryException
	 */
	IAttachment createAttachment(IProjectAreaHandle projectArea, String name, String description, String fileName, String contentType, InputStream inputStream, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Retrieve image content from the server at the given URI. The image will not be cached. 
	 * The caller is responsible for making sure that the given uri refers to the correct project resource (ie not a dangling URI)
	 * 
	 * @param imageUri
	 * @param monitor the progress monitor to use
	 * @return the TeamContent containing the image content
	 * @throws TeamRepositoryException
	 */
	TeamContent getImageContent(final URI imageUri, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Retrieve image content from the server at the given URI. If 'shouldCache' is true the image is cached. If not the image contnet is not cached.
	 * The caller is responsible for making sure that the given uri refers to the correct project resource (ie not a dangling URI)
	 *  
	 * @param imageUri
	 * @param shouldCache if true and the image is already in the cache, the value will be returned from there
	 * @param monitor the progress monitor to use
	 * @return the TeamContent containing the image content
	 * @throws TeamRepositoryException
	 */
	TeamContent getImageContent(final URI imageUri, boolean shouldCache, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Add listener which will be notified when a work item is changed.
	 * @param workItemListener
	 */
	void addWorkItemListener(IWorkItemListener workItemListener);

    /**
     * Remove listener from receiving notification on work item changes.
     * 
     * @param workItemListener
     */
	void removeWorkItemListener(IWorkItemListener workItemListener);

	/**
	 * Access to the client to get a query building mechanism.
	 * 
	 * @return IQueryClient used to acquire query building
	 */
	IQueryClient getQueryClient();
	
	/**
	 * Get access to the team repository and responsible for tracking communication state among other things with different clients.
	 * @return ITeamRepository repository that is being used.
	 * @see {@link ITeamRepository} 
	 */
	ITeamRepository getTeamRepository();

	/**
	 * Fetches an up-to-date instance of the IWorkItem corresponding to the given handle from the server.
	 * 
	 * @param handle the handle of the work item.
	 * @param profile the profile that should be loaded.
	 * @param monitor progress monitor *required*
	 * @return the work item that was resolved from the handle.
	 * 
	 * @throws TeamRepositoryException
	 */
	IWorkItem resolveWorkItem(IWorkItemHandle handle, ItemProfile profile, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Fetches an up-to-date instance of the IWorkItem corresponding to the given handle from the server.
	 * 
	 * @param handle the handle of the work item.
	 * @param profile the profile that should be loaded.
	 * @param monitor progress monitor *required*
	 * @return the work item that was resolved from the handle.
	 * 
	 * @throws TeamRepositoryException
	 */
	IWorkItem fetchCurrentWorkItem(IWorkItemHandle handle, ItemProfile profile, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Save the work item. The current version of the work item must match the current
	 * version on the work item server otherwise the method will return an error.
	 * 
	 * The result is a new saved work item version. The current work item in the UI layer
	 * will still be the working copy. Please use #resolveWorkItem for the new state of 
	 * the work item.
	 * 
	 * @param workItem
	 * @param comment
	 * @param monitor progress monitor *required*
	 * @deprecated - use {@link #getWorkItemWorkingCopyManager()} and the API in {@link IWorkItemWorkingCopyManager} instead.
	 * @return IDetailedStatus indicating the success or failure of the operation and the updated state of the passed in work item.
	 * 
	 * @throws TeamRepositoryException if there is any issue saving the saving the work item to the server.
	 */
	@Deprecated
	IDetailedStatus saveWorkItem(IWorkItem workItem, String comment, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Deletes a work item
	 * 
	 * @param workItem
	 * @param monitor
	 * @return IDetailedStatus indicating the success or failure of the operation and the updated state of the passed in work item.
	 * @throws TeamRepositoryException - PermissionDeniedException if the user does not have permission to delete the workitem, DatabaseLockedException if the repository is locked,
	 *                       WorkItemDeletedException if the workItem has already been deleted. 
	 */
	IDetailedStatus deleteWorkItem(IWorkItemHandle workItem, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Deletes multiple work items
	 * 
	 * @param workItems
	 * @param monitor
	 * @return list of IDetailedStatus indicating the success or failure of the operation and the updated state of the passed in work items.
	 * @throws TeamRepositoryException - PermissionDeniedException if the user does not have permission to delete one of the workitem; if some workitems can be deleted and some are not, 
	 *                       the results will contain the workitems that were deleted. DatabaseLockedException if the repository is locked,
	 *                       WorkItemDeletedException if the workItem has already been deleted. 
	 */
	List<IDetailedStatus> deleteWorkItems(List<IWorkItemHandle> workItems, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * For a given work item type, link type and category, returns
	 * the configuration URI identifying the configuration for that work item type and category which contains
	 * the attributeId for that link type.
	 * 
	 * @param workItemId  - the type identifier for the work item type
	 * @param linkType  - the type identifier of the link type
	 * @param category - the category identifier for the work item
	 * @param monitor - the progress monitor
	 * @return - a work item configuration URI or an empty string if no configuration is found.
	 * @throws TeamRepositoryException
	 */
	String getConfigurationUriForWorkItemByLinkType(String workItemId, String linkType, String category, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * For a given work item type and set of link types, return the configuration URIs identifying configuration for 
	 * that work item type, category, and OSLC configuration identifying each link type. Each returned map
	 * will contain the link type identifier as key and the configuration URI as the value.
	 * 
	 * @param workItemId - the type identifier for the work item type
	 * @param category - the category identifier for the work item
	 * @param linkTypes - a set of String linktype identifiers.  
	 * @param monitor - progress monitor
	 * @return - a Map containing an entry for each link type for which a link type mapping is defined; 
	 *           if a mapping is not found for the link type or there is no mapping defined from 
	 *           which the link type URI can be constructed, then an entry is not added to the return map.
	 * @throws TeamRepositoryException
	 */
	Map<String, String> getConfigurationUrisForWorkItemForLinkTypes(String workItemId, String category, Set<String> linkTypes, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Returns <code>true</code> if and only if there are *any* OSLC link type mappings defined for the given project area.
	 * This can be used as a quick test to determine whether it is necessary to check for OSLC link type mappings for 
	 * any particular work item type and category in order to resolve a given OSLC link type URI.  
	 * This method does NOT test whether link type mappings in fact exist that apply to the work item type and category 
	 * for the target work item of a link.
	 * 
	 * @param projectAreaHandle - the project area to be tested.
	 * @param monitor - progress monitor
	 * @return <code>true</code> iff there are any OSLC link type mappings defined in the given project area, <code>false</code> otherwise.
	 * @throws TeamRepositoryException
	 */
	boolean hasOSLCLinkTypeMappings(IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Checks if the server has the required capability for using the extended rich text feature, and is also using the features.
	 * Can be used to avoid extra metadata calls to server to check the attribute capability.
	 * @return true if extended rich text is enabled on server.
	 * @throws TeamRepositoryException
	 */
	boolean isExtendedRichTextEnabled() throws TeamRepositoryException;
}
