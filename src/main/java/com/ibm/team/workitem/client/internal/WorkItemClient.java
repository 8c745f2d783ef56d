/*
 * Client-side work item service built on the common work item logic. It resolves work items and
 * their links, saves and deletes work items and attachments through runnables run by the process
 * client service, and reads history, configuration flags, images and attachment content from
 * remote services. It also turns repository item-change notifications into attribute-level events
 * for registered listeners. Work item events reach InternalListener, which queues a before/after
 * diff on a background dispatcher; the diff is tagged with dependent attribute identifiers from
 * findDependents and delivered to each IWorkItemListener through a second dispatcher. Changes to
 * an initialized project area last modified by the current user start a system job that refreshes
 * cached iterations and attributes and invalidates that area's work item type cache.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.foundation.client.util.FoundationJob;
import com.ibm.team.foundation.common.text.XMLConverter;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.rtc.common.configuration.IComponentConfiguration;
import com.ibm.team.rtc.common.configuration.IComponentConfigurationService;
import com.ibm.team.rtc.common.configuration.IConfiguration;
import com.ibm.team.workitem.api.common.connectors.IDataConnector;
import com.ibm.team.workitem.client.DetailedStatus;
import com.ibm.team.workitem.client.GlobalConfigurationManager;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IDetailedStatus;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemListener;
import com.ibm.team.workitem.client.IWorkItemWorkingCopyManager;
import com.ibm.team.workitem.client.WorkItemChangeEvent;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.client.internal.util.EventDispatcher;
import com.ibm.team.workitem.client.internal.util.RemoteImages;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.ILinkConfigurationContext;
import com.ibm.team.workitem.common.internal.AttachmentContentInfo;
import com.ibm.team.workitem.common.internal.AuditableCache;
import com.ibm.team.workitem.common.internal.DeliverableWorkingCopy;
import com.ibm.team.workitem.common.internal.EmbeddedDateUtils;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.ModelUtils;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.attributevaluelabelprovider.IAttributeValueLabelProvider;
import com.ibm.team.workitem.common.internal.model.IAttachmentContentService;
import com.ibm.team.workitem.common.internal.model.IImageContentService;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.ChangeDetails;
import com.ibm.team.workitem.common.model.ESignatureInput;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.MultiStaleDataException;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Adds client concerns to the common work item logic: a repository-backed auditable client, a
 * shared writable working copy manager, listener notification, and remote service calls made
 * through the client library context, mostly wrapped in cancelable service runnables.
 */
public class WorkItemClient extends WorkItemCommon implements IWorkItemClient {
    
    /**
     * Component id under which the component configuration service is queried by
     * isExtendedRichTextEnabled, getExtendedRichTextStylingData and
     * isDeleteWorkItemWithoutRepoAdminEnabled.
     */
    private static final String WORKITEM_COMPONENT_ID = "com.ibm.team.workitem";
    
    /**
     * Configuration entries for the extended rich text presentation.
     */
    private static final String WORKITEM_CONFIGURATION_EXTENDED_RICH_TEXT = "enableExtendedRichTextPresentation";    
    /**
     * Key whose value is read as XML text and sanitized before getExtendedRichTextStylingData
     * returns it.
     */
    private static final String WORKITEM_CONFIGURATION_EXTENDED_RICH_TEXT_STYLING_DATA = "extendedRichTextStylingData";
    
    /**
     * Key for the delete flag read by isDeleteWorkItemWithoutRepoAdminEnabled; when the entry is
     * missing, the flag reads as false.
     */
    private static final String WORKITEM_CONFIGURATION_ENABLE_DELETE_WORKITEM_WITHOUT_REPO_ADMIN_PERMISSIONS = "enableDeleteWorkItemWithoutRepoAdminPermissions";
    
    /**
     * The constructor registers one instance for each of four item types. Each itemsChanged call
     * handles one batch: work item events are queued for diffing, and qualifying project areas are
     * collected for a single configuration resync.
     */
    private class InternalListener implements ISharedItemChangeListener {
        
        @Override
        public void itemsChanged(List events) {
            
            // A handle-aware set compares entries by item id, so several events for the same
            // project area in one batch yield one entry and one invalidation in the resync job.
            Set<IProjectAreaHandle> projectAreas = new ItemHandleAwareHashSet();
            
            for (Iterator iter = events.iterator(); iter.hasNext();) {
                ISharedItemChangeEvent event = (ISharedItemChangeEvent) iter.next();
                // Attribute and team area events, which are also registered for in the
                // constructor, match neither branch and produce nothing in this method.
                if (event.getSharedItem() instanceof IWorkItem) {
                    workItemChanged(event);
                } else if (event.getSharedItem() instanceof IProjectArea && event.getBeforeState() != null) {
                    // The area must have been last modified by the logged-in user and already be
                    // initialized. equalContributors also treats two null contributors as equal.
                    if (equalContributors(event.getSharedItem().getModifiedBy(), fAuditableClient.getUser()) &&
                            ((IProjectArea) event.getSharedItem()).isInitialized()) {
                    
                        projectAreas.add((IProjectAreaHandle) event.getSharedItem().getItemHandle());
                    }
                }
            }
            
            // Called for every batch; startSynchronizeConfiguration returns immediately when no
            // project area was collected.
            startSynchronizeConfiguration(projectAreas);
        }

        /**
         * Captures the before, after and shared states in final locals, then queues the diff on
         * the background dispatcher rather than computing it inside itemsChanged, because the diff
         * may fetch attributes and project areas from the repository.
         */
        private void workItemChanged(ISharedItemChangeEvent event) {
            final IWorkItem beforeState = (IWorkItem) event.getBeforeState();
            final IWorkItem afterState = (IWorkItem) event.getAfterState();
            final IWorkItem sharedItem = (IWorkItem) event.getSharedItem();
            ISafeRunnable runnable = new ISafeRunnable() {
                public void run() throws Exception {
                    // The monitor passed to the repository fetches is the dispatcher's, obtained
                    // when the runnable actually runs.
                    workItemChanged(beforeState, afterState, sharedItem, fBackgroundEventDispatcher.getProgressMonitor());
                }
                public void handleException(Throwable exception) {
                
                }
            };
            
            fBackgroundEventDispatcher.add(runnable);
        }

        /**
         * Builds one WorkItemChangeEvent for the work item. On creation, every attribute set in
         * the after state is reported. On update, attributes resolved for the before state are
         * matched by identifier and type against those resolved for the after state and compared;
         * after-state attributes left unmatched are then reported as additions.
         */
        private void workItemChanged(IWorkItem beforeState, IWorkItem afterState, IWorkItem sharedItem, IProgressMonitor monitor) throws TeamRepositoryException {

            // Checked when the runnable runs, not when the event arrived, so this skips all the
            // repository round trips below whenever nobody is listening.
            if (fListenerList.isEmpty())
                return;
            
            // get project area snapshot
            
            if (afterState == null)
                return;
            
            // May fetch the project area property and store it into the after state; see
            // getProjectArea.
            IProjectAreaHandle afterProjectArea = getProjectArea(afterState, monitor);
            
            
            // Built-in attributes of the project area plus the item's own custom attributes. The
            // handle-aware set drops duplicates by item id before they are resolved.
            Set<IAttributeHandle> afterHandles = new ItemHandleAwareHashSet();
            afterHandles.addAll(findBuiltInAttributes(afterProjectArea, monitor));

            // Custom attributes are read only when the state carries the custom attribute
            // properties described by CUSTOM_ATTRIBUTE_PROFILE.
            if (CUSTOM_ATTRIBUTE_PROFILE.isMatched(afterState)) {
                afterHandles.addAll(afterState.getCustomAttributes());
            }
            
            // Copied into a mutable ArrayList because the update branch removes each matched entry
            // from it.
            List<IAttribute> afterAttributes = new ArrayList<IAttribute>(getAuditableCommon().resolveAuditablesPermissionAware(new ArrayList<IAttributeHandle>(afterHandles), IAttribute.FULL_PROFILE, monitor));
                        
            WorkItemChangeEvent workItemEvent = new WorkItemChangeEvent(sharedItem);            
            // A null before state means the item was just created.
            if (beforeState == null) { // is creation
                for(IAttribute afterAttribute: afterAttributes) {
                    
                    if (afterState.isAttributeSet(afterAttribute)) {                        
                        // For a new item, each set attribute is added with null change details in
                        // group 3, while the update branch below uses
                        // WorkItemChangeEvent.REMOTE_CHANGE.
                        addChangeDetails(workItemEvent, afterProjectArea,  afterAttribute.getIdentifier(), null, 3, monitor);
                    }
                }
            } else {
                // The before state may point to a different project area than the after state, so
                // its attribute set is computed separately from its own area.
                IProjectAreaHandle beforeProjectArea = getProjectArea(beforeState, monitor);
                
                Set<IAttributeHandle> beforeHandles = new ItemHandleAwareHashSet();
                beforeHandles.addAll(findBuiltInAttributes(beforeProjectArea, monitor));
                if (CUSTOM_ATTRIBUTE_PROFILE.isMatched(beforeState)) {
                    beforeHandles.addAll(beforeState.getCustomAttributes());
                }
                
                List<IAttribute> beforeAttributes = getAuditableCommon().resolveAuditablesPermissionAware(new ArrayList<IAttributeHandle>(beforeHandles), IAttribute.FULL_PROFILE, monitor);
            
                for(IAttribute beforeAttribute : beforeAttributes) {

                    String identifier = beforeAttribute.getIdentifier();                        
                    
                    // Matching needs both the same identifier and the same attribute type; an
                    // attribute whose type changed counts as removed and then added.
                    IAttribute afterAttribute = findAttribute(afterAttributes, beforeAttribute);                    
                    if (afterAttribute != null) {                        
                        // Removing each match leaves afterAttributes holding only attributes
                        // absent from the before state. Example: before {summary, priority}, after
                        // {summary, priority, custom.x} leaves {custom.x} for the additions loop.
                        afterAttributes.remove(afterAttribute);                        
                    }
                                        
                    // Returns null when both attributes exist and their values are equal. A before
                    // attribute with no after match yields details whose after value is null.
                    ChangeDetails changeDetails = createChangeDetails(identifier, beforeState, beforeAttribute, afterState, afterAttribute);
                    
                    if (changeDetails != null) {                    
                        addChangeDetails(workItemEvent, afterProjectArea, identifier, changeDetails, WorkItemChangeEvent.REMOTE_CHANGE, monitor);
                    }                    
                }
                
                // added attributes
                
                for(IAttribute afterAttribute : afterAttributes) {
                    String identifier = afterAttribute.getIdentifier();

                    // With a null before attribute, createChangeDetails never returns null, so
                    // every newly present attribute is reported, even one unset in the after state
                    // (both values null).
                    ChangeDetails changeDetails = createChangeDetails(identifier, beforeState, null, afterState, afterAttribute);

                    if (changeDetails != null) {
                        addChangeDetails(workItemEvent, afterProjectArea, identifier, changeDetails, WorkItemChangeEvent.REMOTE_CHANGE, monitor);
                    }                    
                }
            }
            
            // Fired even when no attribute details were added to the event.
            fireWorkItemChanged(workItemEvent);
        }

        /**
         * Returns the state's project area. When that property isn't loaded, only that property is
         * fetched, and the result is written back into the state so later lookups on the same
         * state need no fetch.
         */
        private IProjectAreaHandle getProjectArea(IWorkItem state, IProgressMonitor monitor) throws TeamRepositoryException {
            
            if (state.isPropertySet(IWorkItem.PROJECT_AREA_PROPERTY)) 
                return state.getProjectArea();
            
            IWorkItem resolved = (IWorkItem) getTeamRepository().itemManager().fetchPartialState(state, Collections.singleton(IWorkItem.PROJECT_AREA_PROPERTY), monitor);
            
            IProjectAreaHandle projectArea = resolved.getProjectArea();
            
            // The immutable flag is lowered only for the write and restored in the finally block,
            // even if setProjectArea throws. The casts require the state to be the WorkItem model
            // class.
            boolean isImmutable = state.isImmutable();
            
            try {
                if (isImmutable) {
                    ((WorkItem) state).setImmutable(false);
                }
                
                ((WorkItem) state).setProjectArea(projectArea);
            } finally {
                if (isImmutable) {
                    ((WorkItem) state).setImmutable(true);
                }
            }
            
            return projectArea;
        }
        
        /**
         * Linear search that returns the first after-state attribute with the same identifier and
         * attribute type, or null.
         */
        private IAttribute findAttribute(List<IAttribute> afterAttributes, IAttribute beforeAttribute) {
            for (Iterator iterator = afterAttributes.iterator(); iterator.hasNext();) {
                IAttribute afterAttribute = (IAttribute) iterator.next();
                if (afterAttribute.getIdentifier().equals(beforeAttribute.getIdentifier()) && afterAttribute.getAttributeType().equals(beforeAttribute.getAttributeType()))
                    return afterAttribute;
            }
            return null;
        }

        /**
         * Attaches the identifiers of attributes that depend on the changed one, looked up in the
         * after state's project area, together with the details and group.
         */
        private void addChangeDetails(WorkItemChangeEvent workItemEvent, IProjectAreaHandle projectArea, String identifier, ChangeDetails changeDetails, int group, IProgressMonitor monitor
        ) throws TeamRepositoryException {
            
            String[] dependents = findDependents(projectArea, identifier, monitor);            
            workItemEvent.addAttributeDetails(identifier, dependents, changeDetails, group);
        }
        
        /**
         * Unset attributes and missing attributes both count as null values. Item values on either
         * side are replaced by handles carrying origin, item id and state id, so the comparison
         * and the reported values refer to item states. Example: an owner item with state s1
         * becomes a handle with state s1; a later owner state s2 makes the two values differ.
         */
        private ChangeDetails createChangeDetails(String identifier, IWorkItem beforeState, IAttribute beforeAttribute, IWorkItem afterState,
                IAttribute afterAttribute) {
            
            Object beforeValue = (beforeAttribute != null && beforeState.isAttributeSet(beforeAttribute)) ? beforeState.getValue(beforeAttribute) : null;
            
            Object afterValue = (afterAttribute != null && afterState.isAttributeSet(afterAttribute)) ? afterState.getValue(afterAttribute) : null;
            
            if (beforeValue instanceof IItem) {
                IItem item = (IItem) beforeValue;
                UUID stateId = item.getStateId();                
                beforeValue = item.getItemType().createItemHandle(item.getOrigin(), item.getItemId(), stateId);
            }

            if (afterValue instanceof IItem) {
                IItem item = (IItem) afterValue;
                UUID stateId = item.getStateId();
                afterValue = item.getItemType().createItemHandle(item.getOrigin(), item.getItemId(), stateId);
            }
            
            // Details are suppressed only for an attribute present on both sides with an equal
            // value; removal or addition of an attribute is always reported, even when both values
            // are null.
            if (beforeAttribute != null && afterAttribute != null && equals(beforeValue, afterValue)) {                            
                return null;
            }
            
            return new ChangeDetails(beforeValue, afterValue);
        }

        /**
         * Identical references, including two nulls, are equal. EMF objects are compared
         * structurally with EcoreUtil.equals; anything else uses the before value's equals.
         */
        private boolean equals(Object beforeValue, Object afterValue) {
            if (beforeValue == afterValue)
                return true;
            if (beforeValue == null)
                return false;
            
            if (beforeValue instanceof EObject && afterValue instanceof EObject) {
                return EcoreUtil.equals((EObject) beforeValue, (EObject) afterValue);
            }
            
            return beforeValue.equals(afterValue);
        }

        /**
         * Same reference, including two nulls, counts as equal; a null left with a non-null right
         * does not. Otherwise contributors are compared by item id.
         */
        private boolean equalContributors(IContributorHandle left, IContributorHandle right) {
            if (left == right)
                return true;
            if (left == null)
                return false;
            
            return left.sameItemId(right);
        }

    }
    
    /**
     * Used only to test whether a given work item state has the custom attribute properties
     * loaded.
     */
    private static final ItemProfile<IAuditable> CUSTOM_ATTRIBUTE_PROFILE = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES);
    
    
    /**
     * Supplies service interfaces and cancelable service calls, and is handed to the delete
     * runnables.
     */
    private final IClientLibraryContext fContext;
    private final ITeamRepository fTeamRepository;    
    /**
     * Obtained from the repository in the constructor; it also receives the iteration and
     * development line caches registered there.
     */
    private final IAuditableClient fAuditableClient;
    private final IQueryClient fQueryClient;
    
    /**
     * Listeners receive attribute and dependency events through fEventDispatcher; a listener whose
     * callback throws is removed from this list.
     */
    private final ListenerList fListenerList = new ListenerList();
    
    /**
     * One registry is shared by every working copy manager created here; saves and deletes of work
     * items go through it.
     */
    private final WorkItemWorkingCopyRegistry fWorkingCopyRegistry;    
    
    /**
     * The shared, writable manager returned by getWorkItemWorkingCopyManager and used by
     * saveWorkItem and deleteWorkItems.
     */
    private final IWorkItemWorkingCopyManager fStandardManager;
    /**
     * Default transport for save(operationName, parameter, monitor) and saveWorkItem.
     */
    private final WorkItemSaveTransport fSaveTransport;

    /**
     * Runs the diff runnables queued by InternalListener and provides the progress monitor they
     * use.
     */
    private final EventDispatcher fBackgroundEventDispatcher = new EventDispatcher(Messages.WorkItemClient_EVENT_DISPATCHER, true, false);
    /**
     * Runs the listener callbacks, each listener and each event kind as its own runnable.
     */
    private final EventDispatcher fEventDispatcher = new EventDispatcher(true);

    /**
     * Caches available work item type ids per process area and workflow id for
     * findAvailableWorkItemTypes and findCachedAvailableWorkItemTypes.
     */
    private final AvailableTypesCache fAvailableTypesCache;

    /**
     * Construction order matters: the auditable client must exist before its item type caches and
     * AvailableTypesCache are set up, and the working copy registry must exist before the standard
     * manager is created on it.
     */
    public WorkItemClient(IClientLibraryContext context) {
        super(new ClientServiceContext(context));
        fContext = context;
        fTeamRepository = context.teamRepository();        
        fAuditableClient = (IAuditableClient) fTeamRepository.getClientLibrary(IAuditableClient.class);        
        ((AuditableClient) fAuditableClient).addItemTypeCache(IIteration.ITEM_TYPE, new AuditableCache.PrimitiveCache());
        ((AuditableClient) fAuditableClient).addItemTypeCache(IDevelopmentLine.ITEM_TYPE, new AuditableCache.PrimitiveCache());
        fAvailableTypesCache = new AvailableTypesCache(fAuditableClient);
        fWorkingCopyRegistry = new WorkItemWorkingCopyRegistry(this);
        // The standard manager is writable and shared, unlike managers from
        // createWorkingCopyManager(owner, writeable), which are unshared.
        fStandardManager = createWorkingCopyManager(Messages.WorkItemClient_SHARED_WORKING_COPY_MANAGER, true, true);
        fQueryClient = new QueryClient(context);
        // Each type gets its own InternalListener instance; the instances share only this outer
        // object's state.
        fTeamRepository.itemManager().addItemChangeListener(IWorkItem.ITEM_TYPE, new InternalListener());
        fTeamRepository.itemManager().addItemChangeListener(IAttribute.ITEM_TYPE, new InternalListener());
        fTeamRepository.itemManager().addItemChangeListener(IProjectArea.ITEM_TYPE, new InternalListener());
        fTeamRepository.itemManager().addItemChangeListener(ITeamArea.ITEM_TYPE, new InternalListener());
        fSaveTransport = new WorkItemSaveTransport(context);
    }

    public IWorkItemWorkingCopyManager getWorkItemWorkingCopyManager() {
        return fStandardManager;
    }

    /**
     * Creates an unshared manager on the same registry as the standard manager.
     */
    public IWorkItemWorkingCopyManager createWorkingCopyManager(String owner, boolean writeable) {
        return createWorkingCopyManager(owner, writeable, false);
    }
    
    public IWorkItemWorkingCopyManager createWorkingCopyManager(String owner, boolean writeable, boolean shared) {
        return new WorkItemWorkingCopyManager(fWorkingCopyRegistry, owner, writeable, shared);
    }


    /**
     * An Eclipse ListenerList ignores a listener that is already registered, so adding the same
     * listener twice delivers each event once.
     */
    public void addWorkItemListener(IWorkItemListener listener) {
        fListenerList.add(listener);
    }

    public void removeWorkItemListener(IWorkItemListener listener) {
        fListenerList.remove(listener);
    }
    
    /**
     * The dependency event is sent only when the change affected at least one dependent attribute
     * identifier.
     */
    private void fireWorkItemChanged(WorkItemChangeEvent event) {
        if (!fListenerList.isEmpty()) {
            fireWorkItemAttributeChange(fListenerList, event);

            if (event.getAffectedDependents().length > 0)
                fireWorkItemAttributeDependencyChange(fListenerList, event);
        }
    }

    /**
     * Iterates a snapshot array from getListeners, so listeners removed by handleException during
     * dispatch don't disturb this loop. Each listener's callback is queued separately on
     * fEventDispatcher.
     */
    private void fireWorkItemAttributeChange(ListenerList listenerList, WorkItemChangeEvent event) {
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; i++) {

            final IWorkItemListener listener = (IWorkItemListener) listeners[i];

            ISafeRunnable runnable = new ISafeRunnable() {
                public void run() throws Exception {
                    listener.workItemAttributeChanged(event);
                }

                public void handleException(Throwable exception) {
                    listenerList.remove(listener);
                }
            };

            fEventDispatcher.add(runnable);
        }
    }

    /**
     * Same queuing as fireWorkItemAttributeChange, but calls workItemAttributeDependencyChanged; a
     * listener that throws is removed from the list.
     */
    private void fireWorkItemAttributeDependencyChange(ListenerList listenerList, WorkItemChangeEvent event) {        
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; i++) {

            final IWorkItemListener listener = (IWorkItemListener) listeners[i];

            ISafeRunnable runnable = new ISafeRunnable() {
                public void run() throws Exception {
                    listener.workItemAttributeDependencyChanged(event);
                }

                public void handleException(Throwable exception) {
                    listenerList.remove(listener);
                }
            };

            fEventDispatcher.add(runnable);
        }
    }

    @Override
    public IWorkItem resolveWorkItem(IWorkItemHandle handle, ItemProfile profile, IProgressMonitor monitor) throws TeamRepositoryException {

        // Delegates to the auditable client with the caller's profile.
        return (IWorkItem) fAuditableClient.resolveAuditable(handle, profile, monitor);
    }

    @Override
    public IWorkItem fetchCurrentWorkItem(IWorkItemHandle workItem, ItemProfile profile, IProgressMonitor monitor) throws TeamRepositoryException {
        return (IWorkItem) fAuditableClient.fetchCurrentAuditable(workItem, profile, monitor);
    }

    @Override
    public IWorkItemReferences resolveWorkItemReferences(IWorkItemHandle workItem, IProgressMonitor monitor) throws TeamRepositoryException {
        
        // An unsaved item has no stored links, so its references are built from the item alone
        // without querying the link manager.
        if (workItem instanceof IWorkItem && ((IWorkItem)workItem).isNewItem())
            return new WorkItemReferences((IWorkItem) workItem);

        ILinkManager linkService = (ILinkManager) fTeamRepository.getClientLibrary(ILinkManager.class);
        IReference reference = linkService.referenceFactory().createReferenceToItem(workItem);
        // Collects all links found from the item's reference; the item itself is then resolved
        // with the small profile to build the references.
        ILinkCollection newLinks = linkService.findLinks(reference, monitor).getAllLinksFromHereOn();

        return new WorkItemReferences(getAuditableCommon().resolveAuditable(workItem, IWorkItem.SMALL_PROFILE, null), newLinks);
    }
    
    /**
     * Batch variant: fetchLinks makes one link query for all items. The result holds one entry per
     * input item in input order, and an item with no links gets an empty link list.
     */
    @Override
    public List<IWorkItemReferences> resolveWorkItemReferences(Collection<IWorkItem> workItems, IProgressMonitor monitor) throws TeamRepositoryException {
        
        ItemHandleAwareHashMap<IWorkItemHandle, ? extends Collection<ILink>> links = fetchLinks(workItems, monitor);
            
        List<IWorkItemReferences> result = new ArrayList<IWorkItemReferences>(links.size());
        
        for(IWorkItem workItem: workItems) {
            Collection<ILink> originalLinks = links.get(workItem);
            result.add(new WorkItemReferences(workItem, (originalLinks != null) ? originalLinks : Collections.<ILink>emptyList()));
        }
        
        return result;
    }
    
    /**
     * Maps each input work item to the links touching it. All references are queried in one
     * findLinks call; then every link endpoint that is an item reference to an input item adds
     * that link to the item's set. Example: a link from A to B with both in the input is stored
     * under A and under B.
     */
    private ItemHandleAwareHashMap<IWorkItemHandle, ? extends Collection<ILink>> fetchLinks(Collection<? extends IWorkItemHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
        
        ItemHandleAwareHashMap<IWorkItemHandle, Set<ILink>> result = new ItemHandleAwareHashMap();
        
        // Empty input returns an empty map without contacting the link manager.
        if (handles.isEmpty())
            return result;
        
        ILinkManager linkManager = (ILinkManager) fTeamRepository.getClientLibrary(ILinkManager.class);
        
        List<IItemReference> references = new ArrayList<IItemReference>(handles.size());
        for(IWorkItemHandle handle : handles) {
            references.add(linkManager.referenceFactory().createReferenceToItem(handle));
        }

        
        ILinkCollection links = linkManager.findLinks(references.toArray(new IItemReference[references.size()]), monitor).getAllLinksFromHereOn();
        
        ItemHandleAwareHashSet<IWorkItemHandle> thisHandles = new ItemHandleAwareHashSet();
        thisHandles.addAll(handles);
        
        List<IItemReference> itemReferences = new ArrayList();

        for(ILink link: links) {
            if (link.getSourceRef().isItemReference()) {
                itemReferences.add((IItemReference) link.getSourceRef());
            }
            if (link.getTargetRef().isItemReference()) {
                itemReferences.add((IItemReference) link.getTargetRef());
            }
        }
        
        for(IItemReference reference: itemReferences) {
            IItemHandle key = reference.getReferencedItem();
            
            // Endpoints referencing items outside the input are ignored; the handle-aware set
            // matches by item id, not by object identity.
            if (thisHandles.contains(key)) {
                Set<ILink> value = result.get(key);
                if (value == null) {
                    // A set per item keeps a link from being stored twice, for example a link
                    // whose source and target are the same item.
                    value = new ItemHandleAwareHashSet();
                    result.put((IWorkItemHandle) key, value);
                }
                value.add(reference.getLink());
            }                
        }
        
        return result;
    }
    
    /**
     * Uses the cached attributes of the project area and fetches them only when the cache returns
     * none. It finds the attribute with the given identifier, then collects the identifiers of
     * every attribute listing it among its dependencies. Example: if priority lists severity as a
     * dependency, asking for severity returns [priority]. An unknown identifier returns an empty
     * array, and order is unspecified.
     */
    public String[] findDependents(IProjectAreaHandle projectArea, String attributeIdentifier, IProgressMonitor monitor) throws TeamRepositoryException {
    
        List<IAttribute> attributes = findCachedAttributes(projectArea);
        
        if (attributes == null || attributes.isEmpty()) {
            attributes = findAttributes(projectArea, monitor);
        }
        
        IAttribute attribute = null;
        
        for (IAttribute curr : attributes) {
            if (curr.getIdentifier().equals(attributeIdentifier)) {
                attribute = curr;    
                break;
            }
        }
        
        Set<String> dependents = new HashSet<String>();

        if (attribute != null) {
            
            for(IAttribute curr : attributes) {
                
                List<IAttributeHandle> dependencies = curr.getDependencies();                
                for(IAttributeHandle dep : dependencies) {
                    // Dependencies are matched by item id against the found attribute.
                    if (dep.sameItemId(attribute)) {
                        dependents.add(curr.getIdentifier());
                    }
                }
            }
        }
        
        return dependents.toArray(new String[dependents.size()]);
    }
    
    public IIteration saveInterval(IIteration iteration, IProgressMonitor monitor) throws TeamRepositoryException {
        
        // Iterations are saved through the process item service, not the work item save path.
        IProcessItemService processService = (IProcessItemService) fTeamRepository.getClientLibrary(IProcessItemService.class);
        
        return (IIteration) processService.save(iteration, monitor);
    }
    
    /**
     * Wraps a single item in a working copy and saves it through the registry and the shared
     * manager, returning the first status. When the item records a working copy predecessor, the
     * predecessor state is fetched and set as the copy's base state. A MultiStaleDataException is
     * rethrown as a StaleDataException with the same origin and message.
     */
    public IDetailedStatus saveWorkItem(IWorkItem workItem, String workflowAction, IProgressMonitor monitor) throws TeamRepositoryException {
        try {
            WorkItemWorkingCopy workingCopy = new WorkItemWorkingCopyImpl(workItem);
            
            if (workflowAction != null)
                workingCopy.setWorkflowAction(workflowAction);
            
            if (((Auditable)workItem).getWorkingCopyPredecessor() != null) {
                IAuditableHandle stateHandle = fAuditableClient.createAuditableHandle(IWorkItem.ITEM_TYPE,
                        workItem.getItemId(),
                        ((Auditable)workItem).getWorkingCopyPredecessor());
                // Fetches exactly the properties loaded on the item, so the base state and the
                // item cover the same properties.
                Collection<String> properties = ItemProfile.computeProfile(workItem).getProperties();
                IWorkItem baseState = (IWorkItem) getTeamRepository().itemManager().fetchPartialState(stateHandle, properties, monitor);                    
                ((WorkItemWorkingCopyImpl)workingCopy).setBaseState(EMFHelper.copy(baseState));
            }
            
            return fWorkingCopyRegistry.saveWorkItems(getWorkItemWorkingCopyManager(), Arrays.asList(workingCopy), getSaveTransport(), monitor)[0];
        } catch (MultiStaleDataException x) {
            throw new StaleDataException(x.getOrigin(), x.getMessage(), x);
        }
    }

    public IDetailedStatus deleteWorkItem(IWorkItemHandle workItem, IProgressMonitor monitor) throws TeamRepositoryException {
        // A null handle yields OK without contacting the server.
        if (workItem == null)
            return DetailedStatus.OK_STATUS;
        
        return deleteWorkItems(Collections.singletonList(workItem), monitor).get(0);
    }
    
    public List<IDetailedStatus> deleteWorkItems(List<IWorkItemHandle> workItems, IProgressMonitor monitor) throws TeamRepositoryException {
        // Null or empty input yields a single OK status without contacting the server.
        if (workItems == null || workItems.isEmpty())
            return Collections.singletonList(DetailedStatus.OK_STATUS);
        
        // Statuses are index-aligned with the input list. Example: three items with statuses [OK,
        // error, OK] mark items 0 and 2 as deleted.
        List<IDetailedStatus> status = fWorkingCopyRegistry.delete(getWorkItemWorkingCopyManager(), workItems, monitor);
                
        List<IWorkItemHandle> deletedItems = new ArrayList();
        for (int idx=0; idx<status.size(); idx++) {
            IStatus cur = status.get(idx);
            if (cur.isOK()) { 
                deletedItems.add(workItems.get(idx));                
            }
        }
        
        // Only successfully deleted items are applied as deletes to the local item manager.
        fTeamRepository.itemManager().applyItemDeletes(deletedItems);
        
        return status;
    }
    
    /**
     * Internal method to delete a set of work items.
     */
    StatusResultDTO[] deleteWorkItems0(List<IWorkItemHandle> workItems, IProgressMonitor monitor) throws TeamRepositoryException {
        
        // Empty input returns one OK DTO without running the delete runnable.
        if (workItems == null || workItems.isEmpty()) {
            StatusResultDTO okStatus = RcpFactory.eINSTANCE.createStatusResultDTO();
            okStatus.setSeverity(IStatus.OK);
            return new StatusResultDTO[] { okStatus };
        }
        
        // The runnable is executed by the process client service and disposed in the finally
        // block, whether execution succeeds or throws.
        WorkItemDeleteRunnable runnable = new WorkItemDeleteRunnable(workItems, fContext);
        
        IProcessClientService processClient = (IProcessClientService) fTeamRepository.getClientLibrary(IProcessClientService.class);
        
        try {
            processClient.execute(runnable, Messages.WorkItemClient_DELETE_WORK_ITEMS, monitor);
            
            return runnable.getStatus();
        } finally {
            runnable.dispose();
        }        
    }

    /**
     * Creates the attachment in the project area, stores the stream as content through the content
     * manager, attaches that content, and then saves the attachment; the returned value is the
     * saved attachment.
     */
    public IAttachment createAttachment(IProjectAreaHandle projectArea, String name, String description, String contentType, String characterEncoding, InputStream inputStream, IProgressMonitor monitor) throws TeamRepositoryException {
        IAttachment attachment = createAttachment(projectArea, monitor);
        attachment.setName(name);
        attachment.setDescription(description);
        IContent content = fTeamRepository.contentManager().storeContent(contentType, characterEncoding, inputStream, null, monitor);
        attachment.setContent(content);
        return saveAttachment(attachment, monitor);
    }

    public void deleteAttachment(IAttachmentHandle attachment, IProgressMonitor monitor) throws TeamRepositoryException {
        // A null handle is a no-op.
        if (attachment == null)
            return;
        
        deleteAttachments(Collections.singletonList(attachment), monitor);        
    }
    
    public void deleteAttachments(List<IAttachmentHandle> attachments, IProgressMonitor monitor) throws TeamRepositoryException {
        // Null or empty input is a no-op; otherwise one runnable deletes all attachments and is
        // disposed in the finally block.
        if (attachments == null || attachments.isEmpty())
            return;
        
        AttachmentDeleteRunnable runnable = new AttachmentDeleteRunnable(attachments, fContext);
        
        IProcessClientService processClient = (IProcessClientService) fTeamRepository.getClientLibrary(IProcessClientService.class);
        
        try {
            processClient.execute(runnable, Messages.WorkItemClient_DELETE_ATTACHMENTS, monitor);
        } finally {
            runnable.dispose();
        }        
    }


    protected MultiSaveResultDTO save(String operationName, MultiSaveParameterDTO multiSaveParameter, IProgressMonitor monitor) throws TeamRepositoryException {
        // Saves with this client's own transport.
        return save(operationName, multiSaveParameter, getSaveTransport(), monitor);
    }

    /**
     * Runs the save runnable through the process client service. The result is read only after
     * execute returns, and the runnable is disposed even when execute throws.
     */
    MultiSaveResultDTO save(String operationName, MultiSaveParameterDTO multiSaveParameter, WorkItemSaveTransport transport, IProgressMonitor monitor) throws TeamRepositoryException {

        IProcessClientService processClient = (IProcessClientService) fTeamRepository.getClientLibrary(IProcessClientService.class);

        WorkItemSaveRunnable saveRunnable = new WorkItemSaveRunnable(this, multiSaveParameter, transport);

        try {
            processClient.execute(saveRunnable, operationName, monitor);
            return saveRunnable.getSaveResult(); 
        } finally {
            saveRunnable.dispose();
        }
    }
    
    public WorkItemSaveTransport getSaveTransport() {
        return fSaveTransport;
    }

    public List<ChangeLogDTO> computeWorkItemHistory(IWorkItemHandle workItem, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // History without link history.
        return computeWorkItemHistory(workItem, false, monitor);
    }

    /**
     * A full work item is reduced to its handle before the service call. The configuration context
     * comes from the global configuration manager only when a full item is given. Embedded dates
     * in each change log's HTML are resolved before the list is returned.
     */
    public List<ChangeLogDTO> computeWorkItemHistory(IWorkItemHandle workItem, boolean includeLinkHistory,
            IProgressMonitor monitor) throws TeamRepositoryException {
        Assert.isNotNull(workItem);
        final IWorkItemHandle handle = workItem instanceof IWorkItem ? (IWorkItemHandle) ((IWorkItem) workItem)
                .getItemHandle() : workItem;
                
        final String userSelectedConfigContext = getUserSelectedConfigContext(workItem);
        final ChangeLogDTO[] result = getService(IWorkItemHistoryService.class).computeHistoryWithConfigContext2(handle, includeLinkHistory, userSelectedConfigContext);
        for (ChangeLogDTO changeLog : result) {
            changeLog.setHtmlContent(EmbeddedDateUtils.resolveEmbeddedDates(changeLog.getHtmlContent()));
        }
        return Arrays.asList(result);
    }
    
    /**
     * Only a full IWorkItem carries a project area to look up; a plain handle gives a null
     * context.
     */
    private String getUserSelectedConfigContext(IWorkItemHandle workItem) {
        final String userSelectedConfigContext;
        if(workItem instanceof IWorkItem) {
            userSelectedConfigContext = GlobalConfigurationManager.getInstance().getGlobalConfigurationURIString(((IWorkItem)workItem).getProjectArea());
        } else {
            userSelectedConfigContext = null;
        }
        return userSelectedConfigContext;
    }
    
    /**
     * Boolean.parseBoolean yields true only for "true", ignoring case.
     */
    public boolean isExtendedRichTextEnabled() throws TeamRepositoryException {
        IComponentConfiguration componentConfiguration = getService(IComponentConfigurationService.class).getConfiguration(WORKITEM_COMPONENT_ID);
        return Boolean.parseBoolean(componentConfiguration.getConfiguration(WORKITEM_CONFIGURATION_EXTENDED_RICH_TEXT).getValue());
    }
    
    public String getExtendedRichTextStylingData() throws TeamRepositoryException {
        IComponentConfiguration componentConfiguration = getService(IComponentConfigurationService.class).getConfiguration(WORKITEM_COMPONENT_ID);
        IConfiguration stylingConfigurationData = componentConfiguration.getConfiguration(WORKITEM_CONFIGURATION_EXTENDED_RICH_TEXT_STYLING_DATA);
        // A missing entry gives an empty string; otherwise the value is parsed as XML text and
        // sanitized, and a null sanitized text also becomes an empty string.
        String result = stylingConfigurationData == null ? "" : XMLConverter.sanitize(XMLString.createFromXMLText(stylingConfigurationData.getValue())).getXMLText();
        return result == null ? "" : result;
    }

    public boolean isAutoLinkArchivingEnabled() throws TeamRepositoryException {
        return getService(IWorkItemHistoryService.class).isAutoLinkArchivingEnabled();
    }

    /**
     * Unlike computeWorkItemHistory, embedded dates are not resolved and no configuration context
     * is sent; the handle and the given UUID go to computePartialHistory.
     */
    public List<ChangeLogDTO> computePartialWorkItemHistory(IWorkItemHandle workItem, UUID from, IProgressMonitor monitor) throws TeamRepositoryException {
        Assert.isNotNull(workItem);
        final IWorkItemHandle handle = workItem instanceof IWorkItem ? (IWorkItemHandle) ((IWorkItem)workItem).getItemHandle() : workItem;
        final ChangeLogDTO[] result = getService(IWorkItemHistoryService.class).computePartialHistory(handle, from);
        return Arrays.asList(result);
    }

    public TeamContent getImageContent(URI uri, IProgressMonitor monitor) throws TeamRepositoryException {
        // Undecorated image request.
        return getImageContent(uri, false, monitor);
    }

    /**
     * Runs inside a cancelable service call. A decorated request whose URI has a query uses the
     * URI's relative location, which keeps the query; otherwise the image content service path
     * derived from the URI is used. IOException is rethrown as a TeamRepositoryException.
     */
    public TeamContent getImageContent(final URI uri, final boolean decorated, IProgressMonitor monitor) throws TeamRepositoryException {
        return (TeamContent) fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable() {
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    String path;
                    // If we are looking for a decorated image and the uri has a query, return a location of the uri, rather than the content service path
                    if (decorated && uri.getQuery() != null) {
                        path = Location.location(uri).toRelativeUri().toString();
                    } else {
                       path = ResourceLocation.getImageContentServicePath(uri);
                    }
                    
                    IImageContentService service = (IImageContentService) fContext.getServiceInterface(IImageContentService.class);
                    // Pass the path in its ASCII form; an unparsable path is used unchanged.
                    try {
                        URI tempURI = new URI(path);
                        // toASCIIString percent-encodes non-ASCII characters; for example, "é"
                        // becomes "%C3%A9".
                        path = tempURI.toASCIIString();
                    } catch (URISyntaxException e) {
                        // ignore
                    }
                    return service.get(path);
                } catch (IOException e) {
                    throw new TeamRepositoryException("Cannot retrieve image content", e);
                }                
            }
        }, monitor);                
    }
    
    public ICategoryHandle guessCategory(final IWorkItem item, IProgressMonitor monitor) throws TeamRepositoryException {
        return (ICategoryHandle) fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable() {
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                // Runs the inherited category guess inside a cancelable service call.
                return WorkItemClient.super.guessCategory(item, monitor);
            }
        }, monitor);
    }

    /**
     * Returns a valid cached entry when one exists; on a miss (null), computes the types with the
     * inherited logic and stores them under the process area and workflow id.
     */
    @Override
    public String[] findAvailableWorkItemTypes(IProcessAreaHandle processArea, String oldWorkflowId, IProgressMonitor monitor
    ) throws TeamRepositoryException {
        String[] availableTypes = fAvailableTypesCache.getValid(processArea, oldWorkflowId);
        if (availableTypes != null) {
            return availableTypes;
        }
        
        availableTypes = super.findAvailableWorkItemTypes(processArea, oldWorkflowId, monitor);
        
        fAvailableTypesCache.put(processArea, oldWorkflowId, availableTypes, monitor);
        
        return availableTypes;
    }
    
    /**
     * Reads the cache entry stored under a null workflow id without computing anything or
     * contacting the server.
     */
    public String[] findCachedAvailableWorkItemTypes(IProcessAreaHandle processArea) {
        return fAvailableTypesCache.getCached(processArea, null);
    }
    
    public DeliverableWorkingCopy resolveDeliverableWorkingCopy(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        // Delegates to DeliverableWorkingCopy with this client's service context.
        return DeliverableWorkingCopy.resolveWorkingCopy(getServiceContext(), projectArea, monitor);
    }
    
    /**
     * Schedules a system job that refreshes all cached iterations and attributes, then invalidates
     * the work item type cache of each given project area. NotLoggedInException is ignored, other
     * repository errors are logged, and the job always reports OK.
     */
    private void startSynchronizeConfiguration(final Collection<IProjectAreaHandle> projectAreas) {

        if (projectAreas.isEmpty())
            return;
        
        Job job = new FoundationJob(Messages.WorkItemClient_SYNCHRONIZE_CONFIGURATION) {
            protected IStatus runProtected(IProgressMonitor monitor) {
                try {
                    // An empty profile refreshes the cached items to their current state without
                    // requesting extra properties.
                    ItemProfile emtpyProfile = ItemProfile.createProfile(IIteration.ITEM_TYPE, Collections.EMPTY_LIST);
                    List<IIteration> cachedIntervals = fAuditableClient.findAllCachedAuditables(emtpyProfile);
                    fAuditableClient.fetchCurrentAuditables(cachedIntervals, emtpyProfile, monitor);

                    ItemProfile attributeProfile = ItemProfile.createProfile(IAttribute.ITEM_TYPE, Collections.EMPTY_LIST);
                    List<IAttribute> cachedAttributes = fAuditableClient.findAllCachedAuditables(attributeProfile);
                    fAuditableClient.fetchCurrentAuditables(cachedAttributes, attributeProfile, monitor);

                    for (IProjectAreaHandle projectArea : projectAreas) {
                        getWorkItemTypeManager().invalidateCache(projectArea);
                    }
                } catch (NotLoggedInException e) {
                    // ignore silently
                } catch (TeamRepositoryException x) {
                    ModelPlugin.log("Exception while synchronizing configuration", x);
                }
                
                return Status.OK_STATUS;
            }
        };
        // A system job is hidden from the user's progress views by the Eclipse Jobs API.
        job.setSystem(true);
        job.schedule();
    }
    
    /**
     * Sends the handles as an array to the repository service inside a cancelable call and returns
     * its multi-save result.
     */
    public MultiSaveResultDTO updateWorkItemAttributes(final Collection<IWorkItemHandle> workItems, IProgressMonitor monitor) throws TeamRepositoryException {
        return fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<MultiSaveResultDTO>() {
                public MultiSaveResultDTO run(IProgressMonitor monitor) throws TeamRepositoryException {
                    return getService(IWorkItemRepositoryService.class).updateWorkItemAttributes(workItems.toArray(new IWorkItemHandle[workItems.size()]));
                }
        }, monitor);
    }

    /**
     * Handles URLs of the image content service.
     */
    @Override
    public URL resolveURL(URL url, IProgressMonitor monitor) throws TeamRepositoryException {
    	// An image content service URL is answered from the RemoteImages cache when possible,
    	// otherwise by fetching the image content; other URLs go to the inherited resolution. URL
    	// or URI conversion errors are rethrown as TeamRepositoryException.
    	if (ResourceLocation.isImageContentServiceURL(url)) {
    		try {
    			URI uri = url.toURI();
				URL resolvedUrl = RemoteImages.getCachedImageContentServiceURL(uri);
				if (resolvedUrl == null) {
					resolvedUrl = RemoteImages.resolveImageContent(this, uri, monitor);
				} 
				return resolvedUrl;
			} catch (MalformedURLException e) {
				throw new TeamRepositoryException(e);
			} catch (URISyntaxException e) {
				throw new TeamRepositoryException(e);
			}
    	}
    	return super.resolveURL(url, monitor);
    }
    
    public ITeamRepository getTeamRepository() {
        return fTeamRepository;
    }

    public IQueryClient getQueryClient() {
        return fQueryClient;
    }
    
    public <T> T getService(Class<T> serviceInterface) {
        // Unchecked cast of whatever the context returns for the interface.
        return (T) fContext.getServiceInterface(serviceInterface);
    }
    
    public IDataConnector getDataConnector(String dataSourceId) {
        return null;
    }

    public IAttributeValueLabelProvider createLabelProvider(IAttribute attribute, IWorkflowInfo workflowInfo) {
        // Builds the client-side label provider, passing this client in.
        return ClientAttributeValueLabelProviderFactory.createLabelProvider(attribute, workflowInfo, this);
    }

    /**
     * When a project area id is given and the global configuration manager has a URI for that
     * area, that URI is returned without a server call, whatever the item or link type. Otherwise
     * the repository service is asked by link type.
     */
    public String getConfigurationUriForWorkItemByLinkType(final String projectAreaItemId, final String itemId, final String linkTypeId, IProgressMonitor monitor) throws TeamRepositoryException {
        if(projectAreaItemId != null) {
            final IProjectAreaHandle projectArea = ModelUtils.createProjectAreaHandle(projectAreaItemId);
            final String configurationURI = GlobalConfigurationManager.getInstance().getGlobalConfigurationURIString(projectArea);
            if(configurationURI != null) {
                return configurationURI;
            }
        }
        return fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<String>() {
                public String run(IProgressMonitor monitor) throws TeamRepositoryException {
                    return getService(IWorkItemRepositoryService.class).getConfigurationManagementUriByLinkType(projectAreaItemId, itemId, linkTypeId);
                }
        }, monitor);
    }
    
    /**
     * Local answer as in getConfigurationUriForWorkItemByLinkType, but it returns the area's
     * default link-type map. Otherwise the server's results are paired by index with the set's
     * array order. Example: ids {a, b} become [a, b]; results [u1, u2] give {a=u1, b=u2}.
     */
    public Map<String, String> getConfigurationUrisForWorkItemForLinkTypes(final String projectAreaItemId, final String itemId, final Set<String> linkTypeIds, IProgressMonitor monitor) throws TeamRepositoryException {
        if(projectAreaItemId != null) {
            final IProjectAreaHandle projectArea = ModelUtils.createProjectAreaHandle(projectAreaItemId);
            final String configurationURI = GlobalConfigurationManager.getInstance().getGlobalConfigurationURIString(projectArea);
            if(configurationURI != null) {
                return GlobalConfigurationManager.getInstance().getDefaultLinkTypeToGlobalConfigurationMap(projectArea);
            }
        }
        return fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<Map<String, String>>() {
            public Map<String, String> run(IProgressMonitor monitor) throws TeamRepositoryException {
                final String[] linkTypeIdsAsArray = linkTypeIds.toArray(new String[linkTypeIds.size()]);
                final String[] serviceResult = getService(IWorkItemRepositoryService.class).getConfigurationUrisForWorkItemForLinkTypes(projectAreaItemId, itemId, linkTypeIdsAsArray);
                Map<String,String> result = new HashMap<String,String>();
                for (int i = 0; i < serviceResult.length; i++) {
                    result.put(linkTypeIdsAsArray[i],serviceResult[i]);
                }
                return result;
            }
    }, monitor);
    }
    
    public ILinkConfigurationContext createLinkConfigurationContext(final Map<String, String> oslcMappings) {
        return null;
    }
        
    public ILinkConfigurationContext createLinkConfigurationContext2(Map<String, String> oslcMappings, String userSelectedConfigurationContext) {
        return null;
    }

    public boolean hasOSLCLinkTypeMappings(final IProjectAreaHandle projectArea, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The service's Boolean is unboxed on return.
        return fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<Boolean>() {
            public Boolean run(IProgressMonitor monitor) throws TeamRepositoryException {
                return getService(IWorkItemRepositoryService.class).hasOSLCLinkTypeMappings(projectArea);
            }
        }, monitor);
    }
        
    public boolean isUseUserSelectedConfigurationContextEnabled(final IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        // Remote check inside a cancelable call; the Boolean result is unboxed on return.
        return fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<Boolean>() {
            public Boolean run(IProgressMonitor monitor) throws TeamRepositoryException {
                return getService(IWorkItemRepositoryService.class).isUseUserSelectedConfigurationContextEnabled(projectArea);
            }
        }, monitor);
    }
    
    /**
     * Looks up the process of the item's project area, turns a non-null action id into a workflow
     * action identifier (null otherwise), finds the item's process area and workflow info, and
     * asks the work item configuration for the e-signature settings. All lookups pass null
     * monitors.
     */
    public ESignatureInput getESignatureConfigData(IWorkItem workItem, String actionId) throws TeamRepositoryException {
        IAuditableCommonProcess process = getAuditableCommon().getProcess(workItem.getProjectArea(), null); 
        Identifier<IWorkflowAction> actionIdentifier = actionId == null ? null : Identifier.create(IWorkflowAction.class, actionId);
        IProcessAreaHandle processAreaHandle = findProcessArea(workItem, null);
        
        return getWorkItemConfiguration().getESignatureConfiguration(process, processAreaHandle, workItem, actionIdentifier, findWorkflowInfo(workItem, null));
    }
    
    public boolean isDeleteWorkItemWithoutRepoAdminEnabled() throws TeamRepositoryException {
        IComponentConfiguration componentConfiguration = getService(IComponentConfigurationService.class).getConfiguration(WORKITEM_COMPONENT_ID);
        IConfiguration enableDeleteConfiguration= componentConfiguration.getConfiguration(WORKITEM_CONFIGURATION_ENABLE_DELETE_WORKITEM_WITHOUT_REPO_ADMIN_PERMISSIONS);
        // A missing entry gives false; otherwise the value must parse as true.
        return enableDeleteConfiguration != null && Boolean.parseBoolean(enableDeleteConfiguration.getValue());
    }
    
    /**
     * Fetches the info string for the attachment UUID through the repository service, rethrowing
     * IOException as TeamRepositoryException, and parses the string into an AttachmentContentInfo.
     */
    public AttachmentContentInfo retrieveAttachmentContentInfo(final UUID uuid, IProgressMonitor monitor)
            throws TeamRepositoryException, IOException {
        IProgressMonitor cancelationMonitor = null;
        final String info = fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<String>() {
            @Override
            public String run(IProgressMonitor progressMonitor) throws TeamRepositoryException {
                try {
                    return getService(IWorkItemRepositoryService.class).getAttachmentContentInfo(uuid);
                } 
                catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }, cancelationMonitor);
        return new AttachmentContentInfo(info);
    }

    /**
     * Fetches attachment content in a cancelable call, using the given id as the service path,
     * then copies it into the caller's stream.
     */
    public void getAttachmentContent(final String uuid, final OutputStream out, IProgressMonitor monitor)
            throws TeamRepositoryException, IOException {
        TeamContent content = fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<TeamContent>() {
            public TeamContent run(IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    String path = uuid;
                    IAttachmentContentService service = (IAttachmentContentService) fContext
                            .getServiceInterface(IAttachmentContentService.class);
                    // Pass the path in its ASCII form; an unparsable path is used unchanged.
                    try {
                        URI tempURI = new URI(path);
                        path = tempURI.toASCIIString();
                    } catch (URISyntaxException e) {
                        // ignore
                    }
                    return service.get(path);
                } catch (IOException e) {
                    // IOException from the service is rethrown as a TeamRepositoryException so it
                    // passes through the service runnable.
                    throw new TeamRepositoryException("Cannot retrieve attachment content", e);
                }
            }
        }, monitor);
        // The content stream is copied into the caller's stream, which is neither flushed nor
        // closed here; the content stream is closed.
        InputStream in = content.getInputStream();
        try {
            copyStream(in, out);
        } finally {
            in.close();
        }
    }
    
    /**
     * Copies with a 1024-byte buffer until read returns -1, writing only the count actually read.
     * Example: 2500 bytes read in full chunks give writes of 1024, 1024 and 452 bytes. The output
     * stream is neither flushed nor closed here.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int readBytes = 0;
        
        while ((readBytes = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, readBytes);
        }
    }
}
