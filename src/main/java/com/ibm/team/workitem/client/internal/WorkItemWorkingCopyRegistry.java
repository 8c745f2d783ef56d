/*
 * Keeps one shared working copy per work item for all managers of a client, counts their
 * connections, and keeps each copy in step with the repository. Connecting loads an item with a
 * given profile (cached or current state, optionally with links), registers it and installs an EMF
 * adapter; later requests for a larger profile upgrade the same copy by fetching only the missing
 * properties and link types. Repository and link changes arrive through InternalListener and are
 * applied as remote updates by refresh, merge or reference edits, always inside the copy's write
 * lock. Edits to a copy become WorkItemChangeEvents that are collected per item while a compound
 * change is open and are then queued on an event dispatcher for the listeners. Saving sends the
 * dirty copies, plus any copies their link changes touch, in one multi-save and folds the returned
 * states back into the copies and the shared cache.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.links.client.ILinkEvent;
import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.client.internal.LinkEvent;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.internal.LinkCollection;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.client.DetailedStatus;
import com.ibm.team.workitem.client.GlobalConfigurationManager;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IDetailedStatus;
import com.ibm.team.workitem.client.IWorkItemListener;
import com.ibm.team.workitem.client.IWorkItemWorkingCopyManager;
import com.ibm.team.workitem.client.IWorkingCopyListener;
import com.ibm.team.workitem.client.WorkItemChangeEvent;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.client.WorkingCopyEvent;
import com.ibm.team.workitem.client.internal.util.EventDispatcher;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.PropertyUtil;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.AttributeChangedNotifier;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.model.EnumerationAttributeType;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.model.impl.ApprovalDescriptorImpl;
import com.ibm.team.workitem.common.internal.model.impl.ApprovalImpl;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.internal.util.ConfigurationManagementUtil;
import com.ibm.team.workitem.common.internal.util.DuplicateLinks;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.EMFListener;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.internal.util.ThreeWayDiffReport;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.ApprovalChangeDetails;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.ChangeDetails;
import com.ibm.team.workitem.common.model.CommentsChangeDetails;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.ListChangeDetails;
import com.ibm.team.workitem.common.model.MultiStaleDataException;
import com.ibm.team.workitem.common.model.PendingItemChangesException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Registry shared by every IWorkItemWorkingCopyManager of one WorkItemClient. Callers must connect
 * before calling getWorkingCopy, and each connect must be balanced by a disconnect. The copy is
 * dropped only when its last connection goes. Internal paths such as listener callbacks,
 * fireWorkItemChanged and reference updates pin a copy briefly through fSystemWorkingCopyManager
 * or the caller's manager, and release it in a finally block.
 */
public class WorkItemWorkingCopyRegistry {

    /**
     * Profile with no properties, used wherever only the existence of a copy matters.
     * computeMissingProperties returns an empty list for an empty property set, so any registered
     * copy that is not deleted matches it.
     */
    private static final ItemProfile<IWorkItem> EMPTY_PROFILE = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, new String[0]);
    /**
     * Profile flagged as containing references but naming no link type. computeMissingReferences
     * therefore returns an empty list for it, so addReference and removeReference connect to any
     * registered copy, whether or not its references are loaded.
     */
    private static final ItemProfile<IWorkItem> REFERENCES_PROFILE = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, Collections.<String> emptyList(), true);

    /**
     * The single table of live copies, keyed by item. Code that reads or changes it together with
     * fDeletedItems synchronizes on this map. connectWorkingCopy uses that lock so that two
     * threads loading the same item end up sharing one copy.
     */
    private final ItemHandleAwareHashMap<IWorkItemHandle, WorkItemWorkingCopyImpl> fWorkingCopies = new ItemHandleAwareHashMap<IWorkItemHandle, WorkItemWorkingCopyImpl>();
    /**
     * Links last fetched or updated per item, guarded by synchronizing on the map itself. Keys are
     * stored through handle(), so a full item passed as the key is reduced to its handle.
     * findCachedLinks prunes entries whose item has left the auditable cache.
     */
    private final ItemHandleAwareHashMap<IWorkItemHandle, Set<ILink>> fLinksCache = new ItemHandleAwareHashMap<IWorkItemHandle, Set<ILink>>();
    private final InternalListener fInternalListener = new InternalListener();
    private final InternalAttributeChangedNotfier fInternalNotfier = new InternalAttributeChangedNotfier();
    private final ListenerList fListenerList = new ListenerList();
    /**
     * Listener lists keyed by attribute identifier. fireWorkItemChanged(String, event) consults
     * them for each changed attribute in an event; lookups pass create=false, so a missing key
     * simply means no listeners.
     */
    private final Map<String, ListenerList> fAttributeListenerMap = new HashMap<String, ListenerList>();
    private final Map<String, ListenerList> fAttributeDependencyListenerMap = new HashMap<String, ListenerList>();
    /**
     * Listeners for working copy life cycle events. fireWorkingCopyEvent notifies them after the
     * list it was given, so they see the events of every copy.
     */
    private final ListenerList fLiveCycleListenerLists = new ListenerList();

    /**
     * Monitor for the two compound maps below. joinEventDispatcher waits on it and
     * endCompoundWorkItemChange notifies it.
     */
    private final Object fCompoundWorkItemChangeLock = new Object();
    /**
     * Nesting depth of open compound changes per item id. An item is in a compound change while
     * its count is above zero, and the entry is removed when the count returns to zero.
     */
    private final Map<UUID, Integer> fCompoundWorkItemChangeCounters = new HashMap<UUID, Integer>();
    /**
     * Event collected per item while a compound change is open. fillWorkItemEvent adds attribute
     * details to it, and the outermost endCompoundWorkItemChange removes it and fires it once.
     */
    private final Map<UUID, WorkItemChangeEvent> fCompoundWorkItemChangeEvents = new HashMap<UUID, WorkItemChangeEvent>();

    /**
     * Current change kind per item id, REMOTE_CHANGE or UPGRADE_CHANGE; no entry means
     * LOCAL_CHANGE. The modes do not nest, so any end call clears the mode. This is why
     * addReference and removeReference leave the mode alone when it is already remote.
     */
    private final Map<UUID, Integer> fWorkItemChangeModes = Collections.synchronizedMap(new HashMap<UUID, Integer>());

    private final EventDispatcher fEventDispatcher = new EventDispatcher(true);
    private final IAuditableClient fAuditableClient;
    private final WorkItemClient fWorkItemClient;
    /**
     * Internal manager that pins copies for the length of one callback, such as sending an event,
     * checking a predecessor or handling a repository change, without taking a connection owned by
     * a caller.
     */
    private final IWorkItemWorkingCopyManager fSystemWorkingCopyManager;

    /**
     * Items marked deleted through addToDeleted. Connect calls fail for them, getWorkingCopy
     * returns null, and the mark is cleared only when the last connection of that copy is
     * released.
     */
    private final ItemHandleAwareHashSet<IWorkItemHandle> fDeletedItems;

    /**
     * Largest number of item references passed to a single findLinks call. For example, 5000
     * handles are queried in chunks of 2048, 2048 and 904.
     */
    private static final int CHUNK_SIZE = 2048;

    /**
     * Sets up the shared state and starts listening. Work item change events from the item manager
     * and link save and delete events from the link manager go to fInternalListener, whose
     * itemsChanged and handleEvents feed them back into the registered copies. A DependencyHandler
     * is added as a work item listener before any caller can add one.
     */
    public WorkItemWorkingCopyRegistry(WorkItemClient workItemClient) {
        fAuditableClient = (IAuditableClient) workItemClient.getTeamRepository().getClientLibrary(IAuditableClient.class);
        fWorkItemClient = workItemClient;
        fSystemWorkingCopyManager = workItemClient.createWorkingCopyManager(Messages.WorkItemWorkingCopyRegistry_SYSTEM_WORKING_COPY_MANAGER, false);
        fDeletedItems = new ItemHandleAwareHashSet<IWorkItemHandle>();
        ITeamRepository teamRepository = workItemClient.getTeamRepository();
        teamRepository.itemManager().addItemChangeListener(IWorkItem.ITEM_TYPE, fInternalListener);
        ILinkManager linkManager = (ILinkManager) teamRepository.getClientLibrary(ILinkManager.class);
        linkManager.addGenericListener("com.ibm.team.links.LinkSaveEvent", fInternalListener); //$NON-NLS-1$
        linkManager.addGenericListener("com.ibm.team.links.LinkDeletedEvent", fInternalListener); //$NON-NLS-1$
        addWorkItemListener(new DependencyHandler(workItemClient));
    }

    /**
     * Connects to the item as found through resolveWorkItem, or the cached copy if present,
     * without asking the server for a newer state.
     */
    public void connect(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, ItemProfile<IWorkItem> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        connect(manager, handle, profile, false, monitor);
    }

    public void connect(IWorkItemWorkingCopyManager manager, List<? extends IWorkItemHandle> handles, ItemProfile<IWorkItem> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        connect(manager, handles, profile, false, monitor);
    }

    /**
     * Like connect, but a new copy is built from fetchCurrentWorkItem, and an existing copy is
     * refreshed from the server unless it is dirty or another manager holds a write connection.
     */
    public void connectCurrent(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, ItemProfile profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        connect(manager, handle, profile, true, monitor);
    }

    public void connectCurrent(IWorkItemWorkingCopyManager manager, List<? extends IWorkItemHandle> handles, ItemProfile<IWorkItem> profile,
            IProgressMonitor monitor) throws TeamRepositoryException {
        connect(manager, handles, profile, true, monitor);
    }

    /**
     * Creates a new work item of the given type and registers it for the manager. The returned
     * handle is the one callers pass to getWorkingCopy and disconnect afterwards.
     */
    public IWorkItemHandle connectNew(IWorkItemWorkingCopyManager manager, IWorkItemType workItemType, IProgressMonitor monitor)
            throws TeamRepositoryException {
        WorkItemWorkingCopy workingCopy = createNewUnconnected(workItemType, monitor);
        connectNew(manager, workingCopy, monitor);
        return (IWorkItemHandle) workingCopy.getWorkItem().getItemHandle();
    }

    public WorkItemWorkingCopy createNewUnconnected(IWorkItemType workItemType, IProgressMonitor monitor) throws TeamRepositoryException {
        IWorkItem workItem = fWorkItemClient.createWorkItem(workItemType, monitor);
        return createNewUnconnected(workItem);
    }

    /**
     * Wraps a new, unsaved working item without registering it. No shared item or base state is
     * given, which is what createWorkingCopy requires for new items; connectNew registers the
     * result later.
     */
    public WorkItemWorkingCopy createNewUnconnected(IWorkItem workItem) {
        Assert.isTrue(workItem.isWorkingCopy());
        return createWorkingCopy(workItem, null, null, new WorkItemReferences(workItem));
    }

    /**
     * Registers an unconnected copy made by createNewUnconnected. The final assertion fails if a
     * copy for the same item is already registered, because connectWorkingCopy then connects that
     * one and returns false.
     */
    public void connectNew(IWorkItemWorkingCopyManager manager, WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
        if (fDeletedItems.contains(workingCopy.getWorkItem())) {
            throw new TeamRepositoryException(Messages.WorkItemWorkingCopyRegistry_DELETION_ERROR);
        }
        Assert.isTrue(((WorkItemWorkingCopyManager) manager).isWriteable());
        Assert.isTrue(connectWorkingCopy(manager, (WorkItemWorkingCopyImpl) workingCopy));
    }

    /**
     * Connects only to a copy that is already registered and already holds the profile, with no
     * server access. It returns false otherwise, and the caller must not call getWorkingCopy or
     * disconnect in that case.
     */
    public boolean connectLocal(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, ItemProfile<IWorkItem> profile) {
        return connectExisting(manager, handle, profile);
    }

    /**
     * Builds references over all links of the item, because the single-item fetchLinks ignores
     * link types.
     */
    private IWorkItemReferences createWorkItemReferences(IWorkItem workItem, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        Assert.isTrue(workItem.isWorkingCopy());
        return new WorkItemReferences(workItem, fetchLinks(workItem, refresh, monitor));
    }

    /**
     * Builds references limited to the given link types for each item, in the same order as
     * workItems, so that batch connect can match them by index. An item with no links gets an
     * empty list rather than null.
     */
    private List<IWorkItemReferences> createWorkItemReferences(Collection<IWorkItem> workItems, String[] linkTypeIds, boolean refresh, IProgressMonitor monitor)
            throws TeamRepositoryException {
        for (IWorkItem workItem : workItems) {
            Assert.isTrue(workItem.isWorkingCopy());
        }
        ItemHandleAwareHashMap<IWorkItemHandle, ? extends Collection<ILink>> links = fetchLinks(workItems, linkTypeIds, refresh, monitor);
        List<IWorkItemReferences> result = new ArrayList<IWorkItemReferences>(links.size());
        for (IWorkItem workItem : workItems) {
            Collection<ILink> originalLinks = links.get(workItem);
            result.add(new WorkItemReferences(workItem, Arrays.asList(linkTypeIds), originalLinks != null ? originalLinks : Collections.<ILink> emptyList()));
        }
        return result;
    }

    /**
     * Finds links of the given types for many items at once. Items are served from fLinksCache
     * only when their cached links cover every requested type. For example, a request for {A, B}
     * with cached links of type A only still goes to the server. An item whose cache holds no link
     * of a requested type is therefore fetched again. The remaining items are queried in chunks,
     * and the links are grouped by the requested item at either end.
     */
    private ItemHandleAwareHashMap<IWorkItemHandle, ? extends Collection<ILink>> fetchLinks(Collection<? extends IWorkItemHandle> handles, final String[] linkTypeIds,
            boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        ItemHandleAwareHashMap<IWorkItemHandle, Set<ILink>> result = new ItemHandleAwareHashMap<IWorkItemHandle, Set<ILink>>();
        // A private copy, because cache hits are removed from it and the rest is used to build the
        // query.
        handles = new ArrayList<IWorkItemHandle>(handles);
        if (!refresh) {
            for (Iterator<? extends IWorkItemHandle> iter = handles.iterator(); iter.hasNext();) {
                IWorkItemHandle next = iter.next();
                List<ILink> cache = findCachedLinks(next);
                if (cache != null) {
                    HashSet<String> linkTypIdsAsCollection = new HashSet<String>(Arrays.asList(linkTypeIds));
                    for (ILink link : cache) {
                        linkTypIdsAsCollection.remove(link.getLinkTypeId());
                    }
                    if (linkTypIdsAsCollection.isEmpty()) {
                        iter.remove();
                        result.put(next, new ItemHandleAwareHashSet<ILink>(cache));
                    }
                }
            }
        }
        // Every item was answered from the cache, so no service call is made.
        if (handles.isEmpty()) {
            return result;
        }
        ILinkManager linkManager = (ILinkManager) fWorkItemClient.getTeamRepository().getClientLibrary(ILinkManager.class);
        final List<IItemReference> references = new ArrayList<IItemReference>(handles.size());
        for (IWorkItemHandle handle : handles) {
            references.add(linkManager.referenceFactory().createReferenceToItem(handle));
        }
        // The query runs through callCancelableService, so the caller's monitor can cancel it
        // between chunks.
        ILinkCollection links = ((IClientLibraryContext) fWorkItemClient.getTeamRepository())
                .callCancelableService(new IClientLibraryContext.IServiceRunnable<ILinkCollection>() {
                    @Override
                    public ILinkCollection run(IProgressMonitor monitor) throws TeamRepositoryException {
                        ILinkManager linkManager = (ILinkManager) fWorkItemClient.getTeamRepository().getClientLibrary(ILinkManager.class);
                        LinkCollection collection = new LinkCollection();
                        // Each pass takes the first CHUNK_SIZE references as a subList view.
                        // Clearing that view removes those references from the list, so the loop
                        // ends once the list is empty. The do-while is safe because the list was
                        // shown to be non-empty above.
                        do {
                            int len = Math.min(references.size(), CHUNK_SIZE);
                            List<IItemReference> chunk = references.subList(0, len);
                            ILinkQueryPage page = linkManager.findLinks(linkTypeIds, chunk.toArray(new IItemReference[chunk.size()]), monitor);
                            chunk.clear();
                            collection.addAll(page.getAllLinksFromHereOn());
                        } while (!references.isEmpty());
                        return collection;
                    }
                }, monitor);
        // Each link is filed under whichever of its ends is a requested item. A link between two
        // requested items therefore lands in both items' sets, and an end that is not an item
        // reference is ignored.
        ItemHandleAwareHashSet<IWorkItemHandle> thisHandles = new ItemHandleAwareHashSet<IWorkItemHandle>();
        thisHandles.addAll(handles);
        List<IItemReference> itemReferences = new ArrayList<IItemReference>();
        for (ILink link : links) {
            if (link.getSourceRef().isItemReference()) {
                itemReferences.add((IItemReference) link.getSourceRef());
            }
            if (link.getTargetRef().isItemReference()) {
                itemReferences.add((IItemReference) link.getTargetRef());
            }
        }
        for (IItemReference reference : itemReferences) {
            IItemHandle key = reference.getReferencedItem();
            if (thisHandles.contains(key)) {
                Set<ILink> value = result.get(key);
                if (value == null) {
                    value = new ItemHandleAwareHashSet<ILink>();
                    result.put((IWorkItemHandle) key, value);
                }
                value.add(reference.getLink());
            }
        }
        // The cache is overwritten for every item that has an entry in the result, including those
        // served from the cache. An item that got no links from the server has no result entry, so
        // its cached links are left as they were.
        for (IWorkItemHandle handle : result.keySet()) {
            synchronized (fLinksCache) {
                fLinksCache.put(handle(handle), new ItemHandleAwareHashSet<ILink>(result.get(handle)));
            }
        }
        return result;
    }

    /**
     * Returns all links of one item, from fLinksCache unless refresh is set. On a server fetch the
     * set is cached and a list copy is returned, so callers cannot change the cached set through
     * the result.
     */
    private List<ILink> fetchLinks(final IWorkItemHandle handle, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        List<ILink> cache = null;
        if (!refresh) {
            cache = findCachedLinks(handle);
        }
        if (cache == null) {
            Set<ILink> set = ((IClientLibraryContext) fWorkItemClient.getTeamRepository())
                    .callCancelableService(new IClientLibraryContext.IServiceRunnable<Set<ILink>>() {
                @Override
                public Set<ILink> run(IProgressMonitor monitor) throws TeamRepositoryException {
                    ILinkManager linkManager = (ILinkManager) fWorkItemClient.getTeamRepository().getClientLibrary(ILinkManager.class);
                    IItemReference reference = linkManager.referenceFactory().createReferenceToItem(handle);
                    ILinkCollection links = linkManager.findLinks(reference, monitor).getAllLinksFromHereOn();
                    return new ItemHandleAwareHashSet<ILink>(links);
                }
            }, monitor);
            cache = new ArrayList<ILink>(set);
            synchronized (fLinksCache) {
                fLinksCache.put(handle(handle), set);
            }
        }
        return cache;
    }

    /**
     * Returns a copy of the cached links, or null when none are cached. Each call first drops the
     * cached links of every item that findCachedAuditable no longer finds, so link cache entries
     * do not outlive their items in the auditable cache.
     */
    public List<ILink> findCachedLinks(IWorkItemHandle handle) {
        synchronized (fLinksCache) {
            IAuditableCommon auditableCommon = fWorkItemClient.getAuditableCommon();
            // drop cached links of work items that are no longer cached themselves
            for (IWorkItemHandle current : new ArrayList<IWorkItemHandle>(fLinksCache.keySet())) {
                if (auditableCommon.findCachedAuditable(current, EMPTY_PROFILE) == null) {
                    fLinksCache.remove(current);
                }
            }
            Set<ILink> cache = fLinksCache.get(handle);
            return cache != null ? new ArrayList<ILink>(cache) : null;
        }
    }

    /**
     * Returns null for an item marked deleted. Otherwise the copy must be registered and connected
     * to this manager, and the asserts fail if the caller skipped connect.
     */
    public WorkItemWorkingCopy getWorkingCopy(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle) {
        synchronized (fWorkingCopies) {
            if (fDeletedItems.contains(handle)) {
                return null;
            }
            WorkItemWorkingCopyImpl workingCopy = fWorkingCopies.get(handle);
            Assert.isNotNull(workingCopy);
            Assert.isTrue(workingCopy.isConnected(manager));
            return workingCopy;
        }
    }

    public void disconnect(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle) {
        disconnect(manager, handle, true);
    }

    /**
     * Releases one connection of the manager. When the copy is dirty and
     * hasWriteConnectionAfter(manager) is false, refresh first replaces the copy's state with the
     * shared item. canRefresh=false skips that step, which validateWorkingCopyPredecessor relies
     * on. The copy is looked up again under the lock because refresh works outside it. On the last
     * connection the copy is removed from the table and the deleted set, and it is disposed and
     * its adapter removed after the lock is released.
     */
    private void disconnect(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, boolean canRefresh) {
        WorkItemWorkingCopyImpl workingCopy = (WorkItemWorkingCopyImpl) getWorkingCopy(manager, handle);
        if (workingCopy != null && canRefresh && workingCopy.isDirty() && !workingCopy.hasWriteConnectionAfter(manager)) {
            refresh(manager, handle);
        }
        synchronized (fWorkingCopies) {
            workingCopy = fWorkingCopies.get(handle);
            Assert.isNotNull(workingCopy);
            workingCopy.disconnect(manager);
            if (!workingCopy.isDisconnected()) {
                return;
            }
            fDeletedItems.remove(handle);
            fWorkingCopies.remove(handle);
        }
        workingCopy.dispose();
        fInternalListener.uninstall(workingCopy);
    }

    /**
     * Resets the copy to its base state, the state it was loaded from. New items are skipped, and
     * so are read-only managers while some manager holds a write connection.
     */
    public void revert(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle) {
        WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, handle);
        if (workingCopy == null || !canRefresh(manager, workingCopy)) {
            return;
        }
        try {
            ((WorkItemWorkingCopyImpl) workingCopy).aboutToUpdateBaseState();
            IWorkItem source = ((WorkItemWorkingCopyImpl) workingCopy).getBaseState();
            internalRefresh(manager, workingCopy, source, null, false, false);
        } finally {
            ((WorkItemWorkingCopyImpl) workingCopy).baseStateUpdated();
        }
    }

    /**
     * Same as revert, but takes the current shared item from the cache as the new state.
     */
    public void refresh(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle) {
        WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, handle);
        if (workingCopy == null || !canRefresh(manager, workingCopy)) {
            return;
        }
        try {
            ((WorkItemWorkingCopyImpl) workingCopy).aboutToUpdateBaseState();
            IWorkItem source = ((WorkItemWorkingCopyImpl) workingCopy).getSharedItem();
            internalRefresh(manager, workingCopy, source, null, false, false);
        } finally {
            ((WorkItemWorkingCopyImpl) workingCopy).baseStateUpdated();
        }
    }

    public void refreshWithCurrent(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException {
        refreshWithCurrent(manager, handle, false, false, false, monitor);
    }

    public void refreshWithCurrent(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, boolean checkNotDirty, IProgressMonitor monitor)
            throws TeamRepositoryException {
        refreshWithCurrent(manager, handle, checkNotDirty, false, false, monitor);
    }

    /**
     * Fetches the newest state and merges it into the copy while keeping local edits. Changes that
     * cannot be merged raise UnmergableChangesException unless dropUnmergableChanges is set.
     */
    public void mergeWithCurrent(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, boolean dropUnmergableChanges, IProgressMonitor monitor)
            throws TeamRepositoryException {
        refreshWithCurrent(manager, handle, false, true, dropUnmergableChanges, monitor);
    }

    /**
     * Sends an UPGRADE_CHANGE event for "references" with no dependents and leaves the copy
     * unchanged, so listeners reload the references shown to them.
     */
    public void refreshLinksForGlobalConfigurationChange(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle) {
        WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, handle);
        WorkItemChangeEvent event = new WorkItemChangeEvent(workingCopy.getWorkItem());
        event.addAttributeDetails("references", new String[] {}, null, WorkItemChangeEvent.UPGRADE_CHANGE); //$NON-NLS-1$
        fireWorkItemChanged(event);
    }

    /**
     * The newer state is fetched with the copy's own profile, so remoteUpdate's profile assertion
     * holds. If the server has nothing newer, the cached state is used. Links are fetched again
     * only when references are loaded. With checkNotDirty set and a dirty copy, the copy is left
     * as it is, but a newer state is still passed to auditableClient.update in both branches, so
     * the shared cache advances either way.
     */
    private void refreshWithCurrent(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, boolean checkNotDirty, boolean preserveChanges,
            boolean dropUnmergableChanges, IProgressMonitor monitor) throws TeamRepositoryException {
        WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, handle);
        if (workingCopy == null || !canRefresh(manager, workingCopy, monitor)) {
            return;
        }
        AuditableClient auditableClient = (AuditableClient) fWorkItemClient.getAuditableCommon();
        ItemProfile<IWorkItem> profile = ItemProfile.computeProfile(workingCopy.getWorkItem());
        IWorkItem source = auditableClient.findCachedAuditable(handle, profile);
        IWorkItem newer = auditableClient.internalFetchNewerAuditable(handle, profile, monitor);
        if (newer != null) {
            source = newer;
        }
        Assert.isNotNull(source);
        List<ILink> links = null;
        if (workingCopy.isReferencesSet()) {
            links = fetchLinks((IWorkItemHandle) workingCopy.getWorkItem().getItemHandle(), true, monitor);
        }
        if (!(checkNotDirty && workingCopy.isDirty())) {
            try {
                ((WorkItemWorkingCopyImpl) workingCopy).aboutToUpdateBaseState();
                internalRefresh(manager, workingCopy, source, links, preserveChanges, dropUnmergableChanges);
                if (newer != null) {
                    auditableClient.update(Collections.singletonList(newer), monitor).get(0);
                }
            } finally {
                ((WorkItemWorkingCopyImpl) workingCopy).baseStateUpdated();
            }
        } else {
            if (newer != null) {
                auditableClient.update(Collections.singletonList(newer), monitor).get(0);
            }
        }
    }

    /**
     * Batch form of the refresh. One union profile lets a single internalFetchNewerAuditable call
     * serve every copy, and the fetched list is read by the same index as handles. Copies that
     * fail canRefresh are removed from handles and from workingCopies together, which keeps the
     * two lists aligned, as the assert checks.
     */
    @SuppressWarnings("rawtypes")
    private void refreshWithCurrent(IWorkItemWorkingCopyManager manager, List<? extends IWorkItemHandle> handles, boolean checkNotDirty,
            boolean preserveChanges, boolean dropUnmergableChanges, IProgressMonitor monitor) throws TeamRepositoryException {
        List<WorkItemWorkingCopy> workingCopies = new ArrayList<WorkItemWorkingCopy>(handles.size());
        handles = new ArrayList<IWorkItemHandle>(handles);
        for (ListIterator<? extends IWorkItemHandle> iter = handles.listIterator(); iter.hasNext();) {
            WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, iter.next());
            if (!canRefresh(manager, workingCopy, monitor)) {
                iter.remove();
                continue;
            }
            workingCopies.add(workingCopy);
        }
        Assert.isTrue(workingCopies.size() == handles.size());
        if (workingCopies.isEmpty()) {
            return;
        }
        ItemProfile<IWorkItem> profile = null;
        for (WorkItemWorkingCopy workingCopy : workingCopies) {
            ItemProfile<IWorkItem> thisProfile = ItemProfile.computeProfile(workingCopy.getWorkItem());
            if (profile == null) {
                profile = thisProfile;
            } else {
                // The union profile grows with each copy. For example, one copy with {summary} and
                // another with {owner} give {summary, owner}, so every fetched state holds at
                // least what each copy holds.
                profile = profile.createExtension(thisProfile.getProperties(), thisProfile.getReferences());
            }
        }
        Assert.isNotNull(profile);
        ItemHandleAwareHashMap<IWorkItemHandle, ? extends Collection<ILink>> allLinks = null;
        if (profile.containsReferences()) {
            allLinks = fetchLinks(handles, profile.getReferencesArray(), true, monitor);
        }
        AuditableClient auditableClient = (AuditableClient) fWorkItemClient.getAuditableCommon();
        List<IWorkItem> anyNewer = auditableClient.internalFetchNewerAuditable(handles, profile, monitor);
        for (ListIterator<? extends IWorkItemHandle> iter = handles.listIterator(); iter.hasNext();) {
            int index = iter.nextIndex();
            IWorkItemHandle handle = iter.next();
            IWorkItem source = auditableClient.findCachedAuditable(handle, profile);
            IWorkItem newer = anyNewer.get(index);
            if (newer != null) {
                source = newer;
            }
            Assert.isNotNull(source);
            WorkItemWorkingCopy workingCopy = workingCopies.get(index);
            if (checkNotDirty && workingCopy.isDirty()) {
                if (newer != null) {
                    auditableClient.update(Collections.singletonList(newer), monitor).get(0);
                }
                continue;
            } else {
                try {
                    ((WorkItemWorkingCopyImpl) workingCopy).aboutToUpdateBaseState();
                    ArrayList<ILink> links = null;
                    if (allLinks != null) {
                        links = new ArrayList<ILink>();
                        // An item without links has no entry in the fetched map.
                        Collection<ILink> itemLinks = allLinks.get(workingCopy.getWorkItem().getItemHandle());
                        if (itemLinks != null) {
                            links.addAll(itemLinks);
                        }
                    }
                    internalRefresh(manager, workingCopy, source, links, preserveChanges, dropUnmergableChanges);
                    if (newer != null) {
                        auditableClient.update(Collections.singletonList(newer), monitor).get(0);
                    }
                } finally {
                    ((WorkItemWorkingCopyImpl) workingCopy).baseStateUpdated();
                }
            }
        }
    }

    /**
     * Applies a given state to the manager's copy. IWorkItem is itself a handle, so source can be
     * used to look up the copy. Nothing is fetched, and links are reset to the copy's original
     * links.
     */
    public void internalRefresh(IWorkItemWorkingCopyManager manager, final IWorkItem source) {
        final WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, source);
        if (!canRefresh(manager, workingCopy)) {
            return;
        }
        try {
            ((WorkItemWorkingCopyImpl) workingCopy).aboutToUpdateBaseState();
            internalRefresh(manager, workingCopy, source, null, false, false);
        } finally {
            ((WorkItemWorkingCopyImpl) workingCopy).baseStateUpdated();
        }
    }

    /**
     * A new item has no server state to refresh from. A read-only manager must not overwrite a
     * copy that some manager has open for writing.
     */
    private boolean canRefresh(IWorkItemWorkingCopyManager manager, WorkItemWorkingCopy workingCopy) {
        if (workingCopy.getWorkItem().isNewItem()) {
            return false;
        }
        if (!((WorkItemWorkingCopyManager) manager).isWriteable() && ((WorkItemWorkingCopyImpl) workingCopy).hasWriteConnection()) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the two-argument form, a copy still flagged as new is refreshed when a query finds
     * the item on the server.
     */
    private boolean canRefresh(IWorkItemWorkingCopyManager manager, WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
        if (workingCopy.getWorkItem().isNewItem() && !WorkItemQueries.exists(fWorkItemClient.getAuditableCommon(), (IWorkItemHandle) workingCopy.getWorkItem().getItemHandle()).hasNext(monitor)) {
            return false;
        }
        if (!((WorkItemWorkingCopyManager) manager).isWriteable() && ((WorkItemWorkingCopyImpl) workingCopy).hasWriteConnection()) {
            return false;
        }
        return true;
    }

    /**
     * Only the write-connection check is repeated, inside the copy's write lock, because a writer
     * may have connected after canRefresh passed.
     */
    private boolean stillCanRefresh(IWorkItemWorkingCopyManager manager, WorkItemWorkingCopy workingCopy) {
        if (!((WorkItemWorkingCopyManager) manager).isWriteable() && ((WorkItemWorkingCopyImpl) workingCopy).hasWriteConnection()) {
            return false;
        }
        return true;
    }

    /**
     * Applies source to the copy inside its write lock. The compound and remote modes make every
     * attribute change count as remote, so the copy is not marked dirty, and the changes are sent
     * as one event when endCompoundWorkItemChange runs in runFinally. If no links are given and
     * references are loaded, the original links are applied again, which resets the references
     * too. reverted() is called only after a full, non-merging refresh.
     */
    private void internalRefresh(final IWorkItemWorkingCopyManager manager, final WorkItemWorkingCopy workingCopy, final IWorkItem source,
            final List<ILink> links, final boolean preserveChanges, final boolean dropUnmergableChanges) {
        ((WorkItemWorkingCopyImpl) workingCopy).write(new WorkingCopyRunnable<Void>() {
            boolean fCanceled = false;
            boolean fSuccess = false;

            @Override
            public Void run() {
                if (!WorkItemWorkingCopyRegistry.this.stillCanRefresh(manager, workingCopy)) {
                    fCanceled = true;
                    return null;
                }
                IWorkItem workItem = workingCopy.getWorkItem();
                beginCompoundWorkItemChange(workItem);
                beginRemoteWorkItemChange(workItem);
                List<ILink> linksToApply = links;
                if (workingCopy.isReferencesSet() && linksToApply == null) {
                    linksToApply = ((WorkItemReferences) workingCopy.getReferences()).getOriginalLinks();
                }
                remoteUpdate(manager, workingCopy, source, linksToApply, preserveChanges, dropUnmergableChanges);
                fSuccess = true;
                return null;
            }

            @Override
            public void runFinally() {
                // run returned before the begin calls, so the matching end calls must be skipped
                // here as well.
                if (fCanceled) {
                    return;
                }
                IWorkItem workItem = workingCopy.getWorkItem();
                endRemoteWorkItemChange(workItem);
                endCompoundWorkItemChange(workItem);
                if (!preserveChanges && fSuccess) {
                    ((WorkItemWorkingCopyImpl) workingCopy).reverted();
                }
            }
        });
    }

    /**
     * Applies a new link list to an item that already has a copy; otherwise it does nothing. A
     * copy without loaded references gets them installed as an upgrade, so listeners learn of them
     * but the copy stays clean. A copy with references gets a remote diff against its original
     * links. Each branch releases the connection taken by connectExisting in its finally block.
     */
    public void applyLinksUpdate(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, List<ILink> links) {
        boolean connected = connectExisting(manager, handle, EMPTY_PROFILE);
        if (!connected) {
            return;
        }
        WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, handle);
        if (workingCopy == null) {
            return;
        }
        if (!workingCopy.isReferencesSet()) {
            synchronized (fLinksCache) {
                fLinksCache.put(handle(handle), new ItemHandleAwareHashSet<ILink>(links));
            }
            try {
                beginUpgradeWorkItemChange(workingCopy.getWorkItem());
                ((WorkItemWorkingCopyImpl) workingCopy).setReferences(new WorkItemReferences(workingCopy.getWorkItem(), links));
            } finally {
                endUpgradeWorkItemChange(workingCopy.getWorkItem());
                disconnect(manager, handle);
            }
        } else {
            try {
                beginRemoteWorkItemChange(workingCopy.getWorkItem());
                remoteUpdate(manager, workingCopy.getReferences(), links, true);
            } finally {
                endRemoteWorkItemChange(workingCopy.getWorkItem());
                disconnect(manager, handle);
            }
        }
    }

    /**
     * Puts source into the copy in one of two ways. It overwrites unless the caller preserves
     * changes on a dirty copy that has a base state. Otherwise it three-way merges, and only when
     * the server state differs from the old base. A dirty new item cannot be merged because it has
     * no base state. References are updated last, from links, in the same way.
     */
    private void remoteUpdate(IWorkItemWorkingCopyManager manager, WorkItemWorkingCopy workingCopy, IWorkItem source, List<ILink> links,
            boolean preserveChanges, boolean dropUnmergableChanges) {
        IWorkItem target = workingCopy.getWorkItem();
        IWorkItem oldBaseState = ((WorkItemWorkingCopyImpl) workingCopy).getBaseState();
        // Two separate copies: newBaseState becomes the stored base, and newBaseStateCopy is the
        // working form merged into the target. Copying source keeps the shared item out of the
        // copy's object graph.
        IWorkItem newBaseState = (IWorkItem) EcoreUtil.copy((EObject) source);
        IWorkItem newBaseStateCopy = (IWorkItem) source.getWorkingCopy();
        Assert.isTrue(ItemProfile.computeProfile(target).isMatched(newBaseStateCopy), "Source profile must match target profile"); //$NON-NLS-1$
        if (preserveChanges && workingCopy.isDirty() && !dropUnmergableChanges && oldBaseState == null) {
            throw new UnmergableChangesException();
        }
        // Overwrite path. The exclusions list holds the immutable flag and every feature the
        // target has not set. For example, a copy loaded without "owner" stays without it even
        // when source carries an owner, so the copy keeps its profile.
        if (!preserveChanges || !workingCopy.isDirty() || oldBaseState == null) {
            List<EStructuralFeature> exclusions = new ArrayList<EStructuralFeature>();
            EClass eClass = ((EObject) target).eClass();
            exclusions.add(RepositoryPackage.eINSTANCE.getItemHandle_Immutable());
            for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
                if (!((EObject) target).eIsSet(feature)) {
                    exclusions.add(feature);
                }
            }
            ((WorkItemWorkingCopyImpl) workingCopy).setBaseState(newBaseState);
            copyModifiedValues(newBaseStateCopy, source);
            EMFHelper.merge((EObject) target, (EObject) newBaseStateCopy, exclusions);
        } else {
            // Merge path. The diff compares the old base (base), the target (local edits) and the
            // new state (incoming). A pending workflow action is dropped when the internal state
            // changed on the server. Without dropUnmergableChanges, that case or any outgoing
            // change lost by the merge raises the exception before anything is changed.
            if (!newBaseState.sameStateId(oldBaseState)) {
                ThreeWayDiffReport report = new ThreeWayDiffReport((IWorkItem) oldBaseState.getWorkingCopy(), target, newBaseStateCopy);
                boolean resetWorkflowAction = workingCopy.getWorkflowAction() != null
                        && report.isIncomingOrConflicting(ModelPackage.eINSTANCE.getWorkItem_InternalState());
                if (!dropUnmergableChanges && (resetWorkflowAction || !report.mergePreservesOutgoing())) {
                    throw new UnmergableChangesException();
                }
                if (resetWorkflowAction) {
                    workingCopy.setWorkflowAction(null);
                }
                ((WorkItemWorkingCopyImpl) workingCopy).setBaseState(newBaseState);
                report.merge();
            }
        }
        if (workingCopy.isReferencesSet() && links != null) {
            remoteUpdate(manager, workingCopy.getReferences(), links, preserveChanges);
        }
    }

    /**
     * The diff is computed against the original links before WorkItemReferences.remoteUpdate
     * replaces them. For example, original {L1, L2} and updated {L2, L3} give added {L3} and
     * removed {L1}. Each added or removed link is then applied to the copies at its other end, and
     * a link event is queued on the link manager when it is an EventSource. acquire and release
     * bracket the queued events.
     */
    private void remoteUpdate(IWorkItemWorkingCopyManager manager, IWorkItemReferences references, List<ILink> updatedLinks, boolean preserveChanges) {
        List<ILink> originalLinks = ((WorkItemReferences) references).getOriginalLinks();
        Set<ILink> added = new ItemHandleAwareHashSet<ILink>(updatedLinks);
        added.removeAll(originalLinks);
        Set<ILink> removed = new ItemHandleAwareHashSet<ILink>(originalLinks);
        removed.removeAll(updatedLinks);
        ((WorkItemReferences) references).remoteUpdate(updatedLinks, preserveChanges);
        EventSource eventSource = null;
        ILinkManager linkManager = (ILinkManager) fWorkItemClient.getTeamRepository().getClientLibrary(ILinkManager.class);
        if (linkManager instanceof EventSource) {
            eventSource = (EventSource) linkManager;
        }
        try {
            if (eventSource != null) {
                eventSource.acquire();
            }
            for (ILink link : added) {
                handleAddedLink(manager, link);
                if (eventSource != null) {
                    eventSource.queueEvent(new LinkEvent(linkManager, "com.ibm.team.links.LinkSaveEvent", link)); //$NON-NLS-1$
                }
            }
            for (ILink link : removed) {
                handleRemovedLink(manager, link);
                if (eventSource != null) {
                    eventSource.queueEvent(new LinkEvent(linkManager, "com.ibm.team.links.LinkDeletedEvent", link)); //$NON-NLS-1$
                }
            }
        } finally {
            if (eventSource != null) {
                eventSource.release();
            }
        }
    }

    /**
     * Adds the link to the copy of each end that is a work item. A link whose two ends are the
     * same item is added only once.
     */
    private void handleAddedLink(IWorkItemWorkingCopyManager manager, ILink link) {
        IWorkItemHandle sourceHandle = findWorkItemHandle(link.getSourceRef());
        if (sourceHandle != null) {
            addReference(manager, sourceHandle, link.getTargetRef());
        }
        IWorkItemHandle targetHandle = findWorkItemHandle(link.getTargetRef());
        if (targetHandle != null && !targetHandle.sameItemId(sourceHandle)) {
            addReference(manager, targetHandle, link.getSourceRef());
        }
    }

    /**
     * The cached set is changed in place only when the item already has one; a missing entry is
     * not created here. The copy is updated only if it is registered. remoteAdd runs in remote
     * mode, so the copy does not become dirty. The mode is begun and ended only when it is not
     * already remote, because ending it here would clear a remote mode set by the caller.
     */
    private void addReference(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, IReference reference) {
        synchronized (fLinksCache) {
            Set<ILink> cache = fLinksCache.get(handle);
            if (cache != null) {
                cache.add(reference.getLink());
            }
        }
        boolean connected = connectExisting(manager, handle, REFERENCES_PROFILE);
        if (!connected) {
            return;
        }
        WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, handle);
        int mode = getWorkItemChangeMode(handle);
        try {
            if (mode != WorkItemChangeEvent.REMOTE_CHANGE) {
                beginRemoteWorkItemChange(handle);
            }
            ((WorkItemReferences) workingCopy.getReferences()).remoteAdd(reference);
        } finally {
            if (mode != WorkItemChangeEvent.REMOTE_CHANGE) {
                endRemoteWorkItemChange(handle);
            }
            disconnect(manager, handle);
        }
    }

    private void handleRemovedLink(IWorkItemWorkingCopyManager manager, ILink link) {
        IWorkItemHandle sourceHandle = findWorkItemHandle(link.getSourceRef());
        if (sourceHandle != null) {
            removeReference(manager, sourceHandle, link.getTargetRef());
        }
        IWorkItemHandle targetHandle = findWorkItemHandle(link.getTargetRef());
        if (targetHandle != null) {
            removeReference(manager, targetHandle, link.getSourceRef());
        }
    }

    /**
     * Mirrors addReference with remove: it updates the cached link set if one exists, then removes
     * the reference from a registered copy under remote mode.
     */
    private void removeReference(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, IReference reference) {
        synchronized (fLinksCache) {
            Set<ILink> cache = fLinksCache.get(handle);
            if (cache != null) {
                cache.remove(reference.getLink());
            }
        }
        boolean connected = connectExisting(manager, handle, REFERENCES_PROFILE);
        if (!connected) {
            return;
        }
        WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, handle);
        int mode = getWorkItemChangeMode(handle);
        try {
            if (mode != WorkItemChangeEvent.REMOTE_CHANGE) {
                beginRemoteWorkItemChange(handle);
            }
            ((WorkItemReferences) workingCopy.getReferences()).remoteRemove(reference);
        } finally {
            if (mode != WorkItemChangeEvent.REMOTE_CHANGE) {
                endRemoteWorkItemChange(handle);
            }
            disconnect(manager, handle);
        }
    }

    /**
     * Returns null when the reference is not an item reference or points to an item that is not a
     * work item, so callers skip that end.
     */
    private IWorkItemHandle findWorkItemHandle(IReference reference) {
        if (reference.isItemReference() && ((IItemReference) reference).getReferencedItem() instanceof IWorkItemHandle) {
            return (IWorkItemHandle) ((IItemReference) reference).getReferencedItem();
        }
        return null;
    }

    /**
     * An existing copy that holds the profile is reused, and refreshed when asked, if no other
     * manager writes to it. Otherwise a new copy is built from a resolved or current item. If
     * another thread registered the item first, connectWorkingCopy connects to that copy and
     * returns false, and it is upgraded like an existing one. Either path leaves the caller with
     * exactly one connection, and the upgrade block takes and releases one more.
     */
    private void connect(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, ItemProfile<IWorkItem> profile, boolean refresh, IProgressMonitor monitor)
            throws TeamRepositoryException {
        Assert.isTrue(handle.getItemType().equals(profile.getItemType()));
        if (fDeletedItems.contains(handle)) {
            throw new TeamRepositoryException(Messages.WorkItemWorkingCopyRegistry_DELETION_ERROR);
        }
        WorkItemWorkingCopyImpl workingCopy;
        if (connectExisting(manager, handle, EMPTY_PROFILE)) {
            workingCopy = (WorkItemWorkingCopyImpl) getWorkingCopy(manager, handle);
            if (matchesProfile(workingCopy, profile)) {
                if (refresh && !workingCopy.hasOtherWriteConnection(manager)) {
                    refreshWithCurrent(manager, handle, true, monitor);
                }
                return;
            }
        } else {
            IWorkItem workItem;
            if (refresh) {
                workItem = fWorkItemClient.fetchCurrentWorkItem(handle, profile, monitor);
            } else {
                workItem = fWorkItemClient.resolveWorkItem(handle, profile, monitor);
            }
            IWorkItem copy = (IWorkItem) workItem.getWorkingCopy();
            IWorkItemReferences references = null;
            if (profile.containsReferences()) {
                references = createWorkItemReferences(copy, refresh, monitor);
            }
            // The base state is a separate EMF copy of the fetched item, because the copy keeps
            // the fetched item as its shared item and a shared object would be changed by the
            // merges.
            workingCopy = createWorkingCopy(copy, workItem, (IWorkItem) EcoreUtil.copy((EObject) workItem), references);
            boolean succeeded = connectWorkingCopy(manager, workingCopy);
            if (succeeded) {
                return;
            }
        }
        // The upgrade runs while the caller's connection keeps the copy registered.
        // connectExisting with the full profile must now succeed, and the extra connection it adds
        // is released in the finally block.
        try {
            upgradeWorkingCopy(manager, handle, profile, monitor);
            Assert.isTrue(connectExisting(manager, handle, profile));
        } finally {
            disconnect(manager, handle);
        }
        if (refresh && !workingCopy.hasOtherWriteConnection(manager)) {
            refreshWithCurrent(manager, handle, true, monitor);
        }
    }

    /**
     * Batch form. Items already registered are taken out of the fetch list, and those missing
     * parts of the profile are queued for upgrade. The rest are fetched in one call and
     * registered, and any that lost a registration race are queued too. Only the queued copies are
     * refreshed at the end; freshly created copies were already built from fetchCurrentAuditables
     * when refresh is set.
     */
    @SuppressWarnings("rawtypes")
    private void connect(IWorkItemWorkingCopyManager manager, List<? extends IWorkItemHandle> handles, ItemProfile<IWorkItem> profile, boolean refresh,
            IProgressMonitor monitor) throws TeamRepositoryException {
        for (IWorkItemHandle cur : handles) {
            Assert.isTrue(cur.getItemType().equals(profile.getItemType()));
            if (fDeletedItems.contains(cur)) {
                throw new TeamRepositoryException(Messages.WorkItemWorkingCopyRegistry_DELETION_ERROR);
            }
        }
        List<WorkItemWorkingCopyImpl> workingCopies = new ArrayList<WorkItemWorkingCopyImpl>(handles.size());
        handles = new ArrayList<IWorkItemHandle>(handles);
        for (Iterator<? extends IWorkItemHandle> iter = handles.iterator(); iter.hasNext();) {
            IWorkItemHandle handle = iter.next();
            boolean connected = connectExisting(manager, handle, EMPTY_PROFILE);
            if (connected) {
                WorkItemWorkingCopyImpl workingCopy = (WorkItemWorkingCopyImpl) getWorkingCopy(manager, handle);
                iter.remove();
                if (!matchesProfile(workingCopy, profile)) {
                    workingCopies.add(workingCopy);
                }
            }
        }
        List<IWorkItem> workItems;
        if (refresh) {
            workItems = fAuditableClient.fetchCurrentAuditables(handles, profile, monitor);
        } else {
            workItems = fAuditableClient.resolveAuditables(handles, profile, monitor);
        }
        List<IWorkItem> copies = new ArrayList<IWorkItem>(workItems.size());
        for (IWorkItem workItem : workItems) {
            copies.add((IWorkItem) workItem.getWorkingCopy());
        }
        List<IWorkItemReferences> workItemReferences = profile.containsReferences() ? createWorkItemReferences(copies, profile.getReferencesArray(), refresh,
                monitor) : null;
        // The references list and the fetched list must line up by index; createWorkItemReferences
        // builds one entry per item in input order.
        Assert.isTrue(workItemReferences == null || workItemReferences.size() == workItems.size());
        for (int i = 0; i < workItems.size(); i++) {
            IWorkItem workItem = workItems.get(i);
            IWorkItem copy = copies.get(i);
            IWorkItemReferences references = null;
            if (workItemReferences != null) {
                references = workItemReferences.get(i);
            }
            WorkItemWorkingCopyImpl workingCopy = createWorkingCopy(copy, workItem, (IWorkItem) EcoreUtil.copy((EObject) workItem), references);
            boolean succeeded = connectWorkingCopy(manager, workingCopy);
            if (!succeeded) {
                workingCopies.add(workingCopy);
            }
        }
        List<IWorkItemHandle> upgradeHandles = new ArrayList<IWorkItemHandle>();
        for (WorkItemWorkingCopyImpl workingCopy : workingCopies) {
            upgradeHandles.add(workingCopy.getWorkItem());
        }
        try {
            upgradeWorkingCopy(manager, upgradeHandles, profile, monitor);
            for (IWorkItemHandle handle : upgradeHandles) {
                Assert.isTrue(connectExisting(manager, handle, profile));
            }
        } finally {
            for (IWorkItemHandle handle : upgradeHandles) {
                disconnect(manager, handle);
            }
        }
        if (refresh) {
            List<IWorkItemHandle> toRefresh = new ArrayList<IWorkItemHandle>();
            for (WorkItemWorkingCopyImpl workingCopy : workingCopies) {
                if (!workingCopy.hasOtherWriteConnection(manager)) {
                    toRefresh.add(workingCopy.getWorkItem());
                }
            }
            refreshWithCurrent(manager, toRefresh, true, false, false, monitor);
        }
    }

    /**
     * Adds a connection only to a registered, non-deleted copy that already holds the profile. It
     * returns false without side effects otherwise, so the caller must not disconnect in that
     * case.
     */
    private boolean connectExisting(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, ItemProfile<IWorkItem> profile) {
        synchronized (fWorkingCopies) {
            WorkItemWorkingCopyImpl workingCopy = fWorkingCopies.get(handle);
            if (fDeletedItems.contains(handle) || workingCopy == null || !matchesProfile(workingCopy, profile)) {
                return false;
            }
            workingCopy.connect(manager);
        }
        return true;
    }

    /**
     * A copy matches when no requested property and no requested link type is missing.
     */
    private boolean matchesProfile(WorkItemWorkingCopyImpl workingCopy, ItemProfile<IWorkItem> profile) {
        if (computeMissingProperties(workingCopy.getWorkItem(), profile).isEmpty() && computeMissingReferences(workingCopy, profile).isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The asserts enforce the copy invariants. copy is a working copy, and sharedItem, when
     * present, is not. An existing item has both a shared item and a base state, while a new item
     * has neither. The base state's state id must equal the copy's working-copy predecessor. A new
     * item gets a snapshot of itself as its new-item base state instead.
     */
    private WorkItemWorkingCopyImpl createWorkingCopy(IWorkItem copy, IWorkItem sharedItem, IWorkItem baseState, IWorkItemReferences references) {
        Assert.isTrue(copy.isWorkingCopy());
        Assert.isTrue(sharedItem == null || !sharedItem.isWorkingCopy());
        Assert.isTrue(copy.isNewItem() ^ (sharedItem != null));
        Assert.isTrue(baseState == null || (!baseState.isWorkingCopy() && baseState.getStateId().equals(((WorkItem) copy).getWorkingCopyPredecessor())));
        Assert.isTrue(copy.isNewItem() ^ (baseState != null));
        WorkItemWorkingCopyImpl workingCopy = new WorkItemWorkingCopyImpl(copy);
        workingCopy.setReferences(references);
        if (!copy.isNewItem()) {
            workingCopy.setSharedItem(sharedItem);
            workingCopy.setBaseState(baseState);
            copyModifiedValues(workingCopy.getWorkItem(), sharedItem);
        } else {
            workingCopy.setNewItemBaseState((IWorkItem) EcoreUtil.copy((EObject) copy));
        }
        return workingCopy;
    }

    /**
     * Copies the modified timestamp and modifier from the shared state, so the copy shows the same
     * values as the state it was made from.
     */
    private void copyModifiedValues(IWorkItem to, IWorkItem from) {
        Timestamp modified = ((Item) from).getModified();
        ((Item) to).setModified(modified);
        IContributorHandle modifier = ((Item) from).getModifiedBy();
        ((Item) to).setModifiedBy(modifier);
    }

    /**
     * Registration happens under the table lock. If a copy for the item already exists, the
     * manager is connected to that one and false is returned, and the given copy is neither
     * registered nor given the adapter.
     */
    private boolean connectWorkingCopy(IWorkItemWorkingCopyManager manager, WorkItemWorkingCopyImpl workingCopy) {
        synchronized (fWorkingCopies) {
            IWorkItemHandle handle = (IWorkItemHandle) workingCopy.getWorkItem().getItemHandle();
            WorkItemWorkingCopyImpl existing = fWorkingCopies.get(handle);
            if (existing != null) {
                existing.connect(manager);
                return false;
            } else {
                fWorkingCopies.put(handle, workingCopy);
                fInternalListener.install(workingCopy);
                workingCopy.connect(manager);
                return true;
            }
        }
    }

    /**
     * Upgrades are retried because a copy's working-copy predecessor can move while the missing
     * data is being fetched. After five attempts that all need a restart, IllegalStateException is
     * thrown.
     */
    private void upgradeWorkingCopy(IWorkItemWorkingCopyManager manager, List<? extends IWorkItemHandle> handles, ItemProfile<IWorkItem> profile,
            IProgressMonitor monitor) throws TeamRepositoryException {
        for (int i = 0; i < 5; i++) {
            boolean restart = doUpgradeWorkingCopy(manager, handles, profile, monitor);
            if (!restart) {
                return;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Works out, over all items, the union of missing properties and link types, fetches them
     * once, and writes them into each copy inside its write lock. It returns true when an item's
     * predecessor changed between fetch and write, and the caller then tries again.
     */
    private boolean doUpgradeWorkingCopy(final IWorkItemWorkingCopyManager manager, List<? extends IWorkItemHandle> handles, ItemProfile<IWorkItem> profile,
            IProgressMonitor monitor) throws TeamRepositoryException {
        final boolean restart[] = new boolean[1];
        final Set<String> missingProperties = new HashSet<String>();
        ItemHandleAwareHashSet<IWorkItem> workItemMissingReferences = new ItemHandleAwareHashSet<IWorkItem>();
        Set<String> allMissingReferences = new HashSet<String>();
        Map<UUID, WorkItemWorkingCopy> workingCopies = new HashMap<UUID, WorkItemWorkingCopy>();
        Map<UUID, IWorkItem> workItems = new HashMap<UUID, IWorkItem>();
        Map<UUID, IWorkItem> patchMap = null;
        Map<UUID, IWorkItemReferences> referencesMap = null;
        for (IWorkItemHandle handle : handles) {
            final WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, handle);
            final IWorkItem workItem = workingCopy.getWorkItem();
            UUID key = handle.getItemId();
            workingCopies.put(key, workingCopy);
            workItems.put(key, workItem);
            missingProperties.addAll(computeMissingProperties(workItem, profile));
            List<String> missingReferences = computeMissingReferences(workingCopy, profile);
            if (!missingReferences.isEmpty()) {
                allMissingReferences.addAll(missingReferences);
                workItemMissingReferences.add(workItem);
            }
        }
        if (!missingProperties.isEmpty() || !workItemMissingReferences.isEmpty()) {
            // The union of missing properties is fetched for every item, even one that already has
            // some of them, so one request serves all items.
            if (!missingProperties.isEmpty()) {
                ITeamRepository teamRepository = fWorkItemClient.getTeamRepository();
                IAuditableClient auditableClient = (IAuditableClient) teamRepository.getClientLibrary(IAuditableClient.class);
                List<IWorkItemHandle> itemHandes = new ArrayList<IWorkItemHandle>(missingProperties.size());
                List<IWorkItemHandle> stateHandles = new ArrayList<IWorkItemHandle>(missingProperties.size());
                for (IWorkItem workItem : workItems.values()) {
                    itemHandes.add((IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(fWorkItemClient.getTeamRepository(), workItem.getItemId(), null));
                    stateHandles.add((IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(fWorkItemClient.getTeamRepository(), workItem.getItemId(),
                            ((Auditable) workItem).getWorkingCopyPredecessor()));
                }
                patchMap = new HashMap<UUID, IWorkItem>();
                // The resolved states are checked by position against the predecessor state of
                // each item. Where a resolved state is exactly the predecessor, it is used and its
                // state handle is dropped. The remaining handles are fetched as partial
                // predecessor states, which replace the resolved ones in patchMap.
                List<IWorkItem> patches = auditableClient.resolveAuditables(itemHandes, profile, monitor);
                ListIterator<IWorkItem> iter = patches.listIterator();
                // number of state handles already removed, to keep indices aligned
                int offset = 0;
                while (iter.hasNext()) {
                    // offset counts the handles already removed, to map a patch position to
                    // stateHandles. For example, with handles [s0, s1, s2], if patch 0 matches
                    // then s0 is removed and offset becomes 1, so patch 1 reads index 0, which is
                    // now s1.
                    int index = iter.nextIndex() - offset;
                    IWorkItem patch = iter.next();
                    Assert.isTrue(stateHandles.get(index).sameItemId(patch));
                    if (stateHandles.get(index).sameStateId(patch)) {
                        stateHandles.remove(index);
                        offset++;
                        patch = EMFHelper.copy(patch);
                    }
                    patchMap.put(patch.getItemId(), patch);
                }
                patches = teamRepository.itemManager().fetchPartialStates(stateHandles, missingProperties, monitor);
                for (IWorkItem patch : patches) {
                    patch = EMFHelper.copy(patch);
                    // Each partial state must replace a patch put above for the same item, as the
                    // asserts check.
                    IWorkItem old = patchMap.put(patch.getItemId(), patch);
                    Assert.isNotNull(old);
                    Assert.isTrue(old.sameItemId(patch));
                }
            }
            if (!workItemMissingReferences.isEmpty()) {
                referencesMap = new HashMap<UUID, IWorkItemReferences>();
                ItemHandleAwareHashMap<IWorkItemHandle, ? extends Collection<ILink>> links = fetchLinks(workItemMissingReferences,
                        allMissingReferences.toArray(new String[allMissingReferences.size()]), false, monitor);
                for (IWorkItem workItem : workItemMissingReferences) {
                    WorkItemWorkingCopy workingCopy = workingCopies.get(workItem.getItemId());
                    Collection<ILink> originalLinks = links.get(workItem);
                    WorkItemReferences references;
                    // Newly fetched links are merged with the links the copy already had, and the
                    // copy's own created and deleted links are carried over, so pending link edits
                    // survive the upgrade.
                    if (workingCopy.isReferencesSet()) {
                        references = (WorkItemReferences) workingCopy.getReferences();
                        Collection<ILink> mergedLinks = new ItemHandleAwareHashSet<ILink>(references.getOriginalLinks());
                        if (originalLinks != null) {
                            mergedLinks.addAll(originalLinks);
                        }
                        Collection<String> linkTypeIds = new HashSet<String>(references.getOriginalLinkTypeIds());
                        linkTypeIds.addAll(profile.getReferences());
                        references = new WorkItemReferences(workItem, linkTypeIds, mergedLinks, references.getCreatedLinks(), references.getDeletedLinks());
                    } else {
                        references = new WorkItemReferences(workItem, profile.getReferences(), originalLinks != null ? originalLinks : Collections.<ILink> emptyList());
                    }
                    referencesMap.put(workItem.getItemId(), references);
                }
            }
            for (IWorkItemHandle handle : handles) {
                UUID key = handle.getItemId();
                final WorkItemWorkingCopy workingCopy = workingCopies.get(key);
                final IWorkItem workItem = workItems.get(key);
                final IWorkItem finalPatch = patchMap != null ? patchMap.get(key) : null;
                final IWorkItemReferences links = referencesMap != null ? referencesMap.get(key) : null;
                ((WorkItemWorkingCopyImpl) workingCopy).write(new WorkingCopyRunnable<Void>() {
                    @Override
                    public Void run() {
                        // The predecessor is checked again under the write lock. If it moved, the
                        // patch no longer describes the copy's base, so nothing is written and the
                        // upgrade is retried.
                        if (finalPatch != null) {
                            IWorkItemHandle stateHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(fWorkItemClient.getTeamRepository(),
                                    workItem.getItemId(), ((Auditable) workItem).getWorkingCopyPredecessor());
                            if (!stateHandle.sameStateId(finalPatch)) {
                                restart[0] = true;
                                return null;
                            }
                        }
                        beginCompoundWorkItemChange(workItem);
                        // Upgrade mode makes featureChanged ignore the property writes that
                        // follow, so listeners see no attribute events and the copy does not
                        // become dirty.
                        beginUpgradeWorkItemChange(workItem);
                        ItemUtil.unprotect((ItemHandle) workItem);
                        // Each missing property is written twice: a working-copy form goes into
                        // the working item and a separate copy goes into the base state, so the
                        // two never share EMF objects.
                        if (finalPatch != null) {
                            IAuditable workingCopyPatch = (IAuditable) finalPatch.getWorkingCopy();
                            IAuditable baseStatePatch = EMFHelper.copy(finalPatch);
                            IWorkItem baseState = ((WorkItemWorkingCopyImpl) workingCopy).getBaseState();
                            for (String property : missingProperties) {
                                set(workItem, property, PropertyUtil.get(workingCopyPatch, property));
                                set(baseState, property, PropertyUtil.get(baseStatePatch, property));
                            }
                        }
                        if (links != null) {
                            ((WorkItemWorkingCopyImpl) workingCopy).setReferences(links);
                        }
                        return null;
                    }

                    @Override
                    public void runFinally() {
                        if (restart[0]) {
                            return;
                        }
                        endUpgradeWorkItemChange(workItem);
                        endCompoundWorkItemChange(workItem);
                    }
                });
            }
        }
        return restart[0];
    }

    private void upgradeWorkingCopy(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, ItemProfile<IWorkItem> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        for (int i = 0; i < 5; i++) {
            boolean restart = doUpgradeWorkingCopy(manager, handle, profile, monitor);
            if (!restart) {
                return;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Single-item form of the upgrade. The predecessor state is used as the patch: the resolved
     * item when it is already that state, otherwise a partial fetch of the predecessor limited to
     * the missing properties.
     */
    private boolean doUpgradeWorkingCopy(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, ItemProfile<IWorkItem> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        final boolean[] restart = new boolean[1];
        final WorkItemWorkingCopy workingCopy = getWorkingCopy(manager, handle);
        final IWorkItem workItem = workingCopy.getWorkItem();
        final List<String> missing = computeMissingProperties(workItem, profile);
        boolean missingReferences = !computeMissingReferences(workingCopy, profile).isEmpty();
        if (!missing.isEmpty() || missingReferences) {
            EObject patch = null;
            if (!missing.isEmpty()) {
                ITeamRepository teamRepository = fWorkItemClient.getTeamRepository();
                IAuditableClient auditableClient = (IAuditableClient) teamRepository.getClientLibrary(IAuditableClient.class);
                IWorkItemHandle itemHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(fWorkItemClient.getTeamRepository(), workItem.getItemId(), null);
                IWorkItemHandle stateHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(fWorkItemClient.getTeamRepository(), workItem.getItemId(),
                        ((Auditable) workItem).getWorkingCopyPredecessor());
                patch = (EObject) auditableClient.resolveAuditable(itemHandle, profile, monitor);
                if (!stateHandle.sameStateId((IWorkItem) patch)) {
                    patch = (EObject) teamRepository.itemManager().fetchPartialState(stateHandle, missing, monitor);
                }
                patch = EMFHelper.copy(patch);
            }
            // fetchLinks for one item returns links of every type. They are merged with the copy's
            // original links, and its created and deleted links are kept, so pending edits
            // survive.
            final IWorkItemReferences links;
            if (missingReferences) {
                Collection<String> linkTypeIds = new HashSet<String>();
                linkTypeIds.addAll(profile.getReferences());
                Collection<ILink> mergedLinks = new ItemHandleAwareHashSet<ILink>();
                List<ILink> originalLinks = fetchLinks(workItem, false, monitor);
                if (originalLinks != null) {
                    mergedLinks.addAll(originalLinks);
                }
                WorkItemReferences references = workingCopy.isReferencesSet() ? (WorkItemReferences) workingCopy.getReferences() : null;
                if (references != null) {
                    mergedLinks.addAll(references.getOriginalLinks());
                    linkTypeIds.addAll(references.getOriginalLinkTypeIds());
                    links = new WorkItemReferences(workItem, linkTypeIds, mergedLinks, references.getCreatedLinks(), references.getDeletedLinks());
                } else {
                    links = new WorkItemReferences(workItem, linkTypeIds, mergedLinks);
                }
            } else {
                links = null;
            }
            final EObject finalPatch = patch;
            ((WorkItemWorkingCopyImpl) workingCopy).write(new WorkingCopyRunnable<Void>() {
                @Override
                public Void run() {
                    if (finalPatch != null) {
                        IWorkItemHandle stateHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(fWorkItemClient.getTeamRepository(),
                                workItem.getItemId(), ((Auditable) workItem).getWorkingCopyPredecessor());
                        if (!stateHandle.sameStateId((IWorkItem) finalPatch)) {
                            restart[0] = true;
                            return null;
                        }
                    }
                    beginCompoundWorkItemChange(workItem);
                    beginUpgradeWorkItemChange(workItem);
                    ItemUtil.unprotect((ItemHandle) workItem);
                    if (finalPatch != null) {
                        IAuditable workingCopyPatch = (IAuditable) ((IAuditable) finalPatch).getWorkingCopy();
                        IAuditable baseStatePatch = (IAuditable) EMFHelper.copy(finalPatch);
                        IWorkItem baseState = ((WorkItemWorkingCopyImpl) workingCopy).getBaseState();
                        for (String property : missing) {
                            set(workItem, property, PropertyUtil.get(workingCopyPatch, property));
                            set(baseState, property, PropertyUtil.get(baseStatePatch, property));
                        }
                    }
                    if (links != null) {
                        ((WorkItemWorkingCopyImpl) workingCopy).setReferences(links);
                    }
                    return null;
                }

                @Override
                public void runFinally() {
                    // run returned before beginning the compound and upgrade changes, so there is
                    // nothing to end.
                    if (restart[0]) {
                        return;
                    }
                    endUpgradeWorkItemChange(workItem);
                    endCompoundWorkItemChange(workItem);
                }
            });
        }
        return restart[0];
    }

    /**
     * Writes one property of an item. A many-valued property is refilled in place. A containment
     * list is copied first, because adding a contained EMF object to target removes it from its
     * old list, which would disturb the loop. For a Helper, the internal id read before the add is
     * written back after it, so the element keeps the id it had in the patch.
     */
    @SuppressWarnings("unchecked")
    private void set(IAuditable object, String propertyName, Object value) {
        EStructuralFeature structuralFeature = PropertyUtil.getFeature(object, propertyName);
        if (structuralFeature.isMany() && value instanceof List) {
            List<Object> target = (List<Object>) PropertyUtil.get(object, propertyName);
            target.clear();
            List<Object> list = (List<Object>) value;
            if (PropertyUtil.isContainment(structuralFeature)) {
                list = new ArrayList<Object>(list);
            }
            for (Object element : list) {
                if (element instanceof Helper) {
                    UUID uuid = ((Helper) element).getInternalId();
                    target.add(element);
                    ((Helper) element).setInternalId(uuid);
                } else {
                    target.add(element);
                }
            }
        } else {
            PropertyUtil.set(object, propertyName, value);
        }
    }

    /**
     * Returns the requested properties the item lacks. For example, profile {summary, owner} on an
     * item holding {summary} gives [owner].
     */
    private List<String> computeMissingProperties(IAuditable item, ItemProfile<IWorkItem> profile) {
        if (profile.getProperties().isEmpty()) {
            return Collections.emptyList();
        }
        Collection<String> existing = ItemProfile.computeProfile(item).getProperties();
        List<String> missing = new ArrayList<String>(profile.getProperties());
        missing.removeAll(existing);
        return missing;
    }

    /**
     * Returns the requested link types not yet loaded. A copy without references misses all of
     * them. With loaded references, types listed in getOriginalLinkTypeIds count as present even
     * if no link of that type exists.
     */
    private List<String> computeMissingReferences(WorkItemWorkingCopy workingCopy, ItemProfile<IWorkItem> profile) {
        if (!profile.containsReferences()) {
            return Collections.emptyList();
        }
        List<String> missing = new ArrayList<String>(profile.getReferences());
        if (workingCopy.isReferencesSet()) {
            missing.removeAll(((WorkItemReferences) workingCopy.getReferences()).getOriginalLinkTypeIds());
        }
        return missing;
    }

    /**
     * Tries to merge the shared item into the copy under its write lock. It returns false, and
     * keeps the old base state, when the three-way report says the merge is not automatic. Note
     * that the modified timestamp and modifier are copied before that check. runFinally ends both
     * changes on every path, since run begins them first.
     */
    public boolean autoMerge(final WorkItemWorkingCopy workingCopy) {
        return ((WorkItemWorkingCopyImpl) workingCopy).write(new WorkingCopyRunnable<Boolean>() {
            @Override
            public Boolean run() {
                IWorkItem workItem = workingCopy.getWorkItem();
                beginCompoundWorkItemChange(workItem);
                beginRemoteWorkItemChange(workItem);
                IWorkItem oldBaseState = ((WorkItemWorkingCopyImpl) workingCopy).getBaseState();
                IWorkItem sharedItem = ((WorkItemWorkingCopyImpl) workingCopy).getSharedItem();
                IWorkItem newBaseState = (IWorkItem) EcoreUtil.copy((EObject) sharedItem);
                copyModifiedValues(workItem, sharedItem);
                ThreeWayDiffReport report = new ThreeWayDiffReport((IWorkItem) oldBaseState.getWorkingCopy(), workItem, (IWorkItem) newBaseState.getWorkingCopy());
                if (!report.canMergeAutomatically()) {
                    return false;
                }
                ((WorkItemWorkingCopyImpl) workingCopy).setBaseState(newBaseState);
                report.merge();
                return true;
            }

            @Override
            public void runFinally() {
                IWorkItem workItem = workingCopy.getWorkItem();
                endRemoteWorkItemChange(workItem);
                endCompoundWorkItemChange(workItem);
            }
        }).booleanValue();
    }

    /**
     * The system manager connection is needed only to look up the copy for event building, and it
     * is released in the finally block.
     */
    private void fireWorkItemChanged(IWorkItem target, String attributeIdentifier, IAdaptable details) {
        boolean connected = connectLocal(fSystemWorkingCopyManager, target, EMPTY_PROFILE);
        Assert.isTrue(connected);
        try {
            fireWorkItemChanged(getWorkingCopy(fSystemWorkingCopyManager, target), attributeIdentifier, details);
        } finally {
            disconnect(fSystemWorkingCopyManager, target);
        }
    }

    /**
     * Turns one attribute change into an event. Only a local change marks the copy dirty.
     * Dependent attributes are looked up in the item's project area, which is resolved from the
     * server when the copy lacks that property. If the lookup fails, it is logged and the event
     * carries no dependents.
     */
    private void fireWorkItemChanged(WorkItemWorkingCopy workingCopy, String attributeIdentifier, IAdaptable details) {
        IWorkItem target = workingCopy.getWorkItem();
        int kind = getWorkItemChangeMode(target);
        // Only local changes mark the copy dirty. Remote and upgrade
        // changes do not.
        if (!workingCopy.isDirty() && kind == WorkItemChangeEvent.LOCAL_CHANGE) {
            ((WorkItemWorkingCopyImpl) workingCopy).setDirty(true);
        }
        String[] dependents;
        try {
            IProjectAreaHandle projectArea;
            if (target.isPropertySet(IWorkItem.PROJECT_AREA_PROPERTY)) {
                projectArea = target.getProjectArea();
            } else {
                IAuditableCommon auditableCommon = fWorkItemClient.getAuditableCommon();
                ItemProfile<IWorkItem> profile = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, new String[] { IWorkItem.PROJECT_AREA_PROPERTY });
                IWorkItem resolved = auditableCommon.resolveAuditable(target, profile, null);
                projectArea = resolved.getProjectArea();
            }
            dependents = fWorkItemClient.findDependents(projectArea, attributeIdentifier, null);
        } catch (TeamRepositoryException x) {
            ModelPlugin.log("Exception while retrieving attributes", x); //$NON-NLS-1$
            dependents = new String[0];
        }
        WorkItemChangeEvent event = fillWorkItemEvent(workingCopy, attributeIdentifier, dependents, details, kind);
        if (event != null) {
            fireWorkItemChanged(event);
        }
    }

    /**
     * Within a compound change, details are added to the item's pending event and null is
     * returned, so nothing is fired now. For example, three edits in one refresh yield one event
     * with three attributes, fired by the outermost endCompoundWorkItemChange.
     */
    private WorkItemChangeEvent fillWorkItemEvent(WorkItemWorkingCopy workingCopy, String attributeIdentifier, String[] dependents, IAdaptable details, int kind) {
        synchronized (fCompoundWorkItemChangeLock) {
            IWorkItem target = workingCopy.getWorkItem();
            if (hasCompoundChange(target)) {
                WorkItemChangeEvent event = fCompoundWorkItemChangeEvents.get(target.getItemId());
                if (event == null) {
                    event = new WorkItemChangeEvent(target);
                    fCompoundWorkItemChangeEvents.put(target.getItemId(), event);
                }
                event.addAttributeDetails(attributeIdentifier, dependents, details, kind);
                return null;
            }
            WorkItemChangeEvent event = new WorkItemChangeEvent(target);
            event.addAttributeDetails(attributeIdentifier, dependents, details, kind);
            return event;
        }
    }

    /**
     * General listeners get the attribute event, and the dependency event only when some dependent
     * attribute is affected. After that, per-attribute listeners are notified once for each
     * changed attribute.
     */
    private void fireWorkItemChanged(WorkItemChangeEvent event) {
        if (!fListenerList.isEmpty()) {
            fireWorkItemAttributeChange(fListenerList, event);
            if (event.getAffectedDependents().length > 0) {
                fireWorkItemAttributeDependencyChange(fListenerList, event);
            }
        }
        for (String attribute : event.getChangedAttributes()) {
            fireWorkItemChanged(attribute, event);
        }
    }

    private void fireWorkItemChanged(String attributeIdentifier, WorkItemChangeEvent event) {
        ListenerList listenerList = getListeners(fAttributeListenerMap, attributeIdentifier, false);
        if (listenerList != null) {
            fireWorkItemAttributeChange(listenerList, event);
        }
        listenerList = getListeners(fAttributeDependencyListenerMap, attributeIdentifier, false);
        if (listenerList != null) {
            fireWorkItemAttributeDependencyChange(listenerList, event);
        }
    }

    /**
     * Listener calls are queued on fEventDispatcher rather than run here, so the caller does not
     * wait for them. A listener that throws is removed from the list it was registered in.
     */
    private void fireWorkItemAttributeChange(final ListenerList listenerList, final WorkItemChangeEvent event) {
        for (Object listener : listenerList.getListeners()) {
            final IWorkItemListener workItemListener = (IWorkItemListener) listener;
            ISafeRunnable runnable = new ISafeRunnable() {
                @Override
                public void run() throws Exception {
                    workItemListener.workItemAttributeChanged(event);
                }

                @Override
                public void handleException(Throwable exception) {
                    listenerList.remove(workItemListener);
                }
            };
            fEventDispatcher.add(runnable);
        }
    }

    private void fireWorkItemAttributeDependencyChange(final ListenerList listenerList, final WorkItemChangeEvent event) {
        for (Object listener : listenerList.getListeners()) {
            final IWorkItemListener workItemListener = (IWorkItemListener) listener;
            ISafeRunnable runnable = new ISafeRunnable() {
                @Override
                public void run() throws Exception {
                    workItemListener.workItemAttributeDependencyChanged(event);
                }

                @Override
                public void handleException(Throwable exception) {
                    listenerList.remove(workItemListener);
                }
            };
            fEventDispatcher.add(runnable);
        }
    }

    /**
     * The given per-copy list is notified first, then the registry-wide life cycle listeners.
     */
    public void fireWorkingCopyEvent(final ListenerList listenerList, final WorkingCopyEvent event) {
        doFireWorkingCopyEvent(listenerList, event);
        doFireWorkingCopyEvent(fLiveCycleListenerLists, event);
    }

    private void doFireWorkingCopyEvent(final ListenerList listenerList, final WorkingCopyEvent event) {
        for (Object listener : listenerList.getListeners()) {
            final IWorkingCopyListener workingCopyListener = (IWorkingCopyListener) listener;
            ISafeRunnable runnable = new ISafeRunnable() {
                @Override
                public void run() throws Exception {
                    workingCopyListener.workingCopyEvent(event);
                }

                @Override
                public void handleException(Throwable exception) {
                    listenerList.remove(workingCopyListener);
                }
            };
            fEventDispatcher.add(runnable);
        }
    }

    /**
     * Waits until no item has an open compound change, because those still hold events not yet
     * queued, and then waits for the dispatcher to run what was queued. Interrupts are swallowed
     * and the wait continues.
     */
    public void joinEventDispatcher() {
        synchronized (fCompoundWorkItemChangeLock) {
            while (hasCompoundChange()) {
                try {
                    fCompoundWorkItemChangeLock.wait();
                } catch (InterruptedException x) {
                    // ignore
                }
            }
        }
        fEventDispatcher.join();
    }

    private boolean hasCompoundChange() {
        synchronized (fCompoundWorkItemChangeLock) {
            for (Integer counter : fCompoundWorkItemChangeCounters.values()) {
                if (counter != null) {
                    if (counter.intValue() > 0) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Opens or nests a compound change for the item. For example, two begins leave the counter at
     * 2, and events are held until the count returns to zero.
     */
    public void beginCompoundWorkItemChange(IWorkItemHandle target) {
        synchronized (fCompoundWorkItemChangeLock) {
            Integer counter = fCompoundWorkItemChangeCounters.get(target.getItemId());
            if (counter == null) {
                fCompoundWorkItemChangeCounters.put(target.getItemId(), new Integer(1));
            } else {
                fCompoundWorkItemChangeCounters.put(target.getItemId(), new Integer(counter.intValue() + 1));
            }
        }
    }

    /**
     * Each end must match a begin, which the asserts check. Only the call that takes the count
     * from 1 to 0 removes the entry and takes the pending event. For example, with count 2, the
     * first end leaves 1 and fires nothing.
     */
    public void endCompoundWorkItemChange(IWorkItemHandle target) {
        WorkItemChangeEvent event = null;
        synchronized (fCompoundWorkItemChangeLock) {
            Integer counter = fCompoundWorkItemChangeCounters.remove(target.getItemId());
            Assert.isNotNull(counter);
            Assert.isTrue(counter.intValue() > 0);
            if (counter.intValue() > 1) {
                fCompoundWorkItemChangeCounters.put(target.getItemId(), counter.intValue() - 1);
            } else {
                event = fCompoundWorkItemChangeEvents.remove(target.getItemId());
            }
        }
        // The event is fired outside the lock. The waiters in joinEventDispatcher are woken
        // afterwards, also when the change brought no event.
        if (event != null) {
            fireWorkItemChanged(event);
        }
        synchronized (fCompoundWorkItemChangeLock) {
            fCompoundWorkItemChangeLock.notifyAll();
        }
    }

    private boolean hasCompoundChange(IWorkItemHandle target) {
        synchronized (fCompoundWorkItemChangeLock) {
            Integer counter = fCompoundWorkItemChangeCounters.get(target.getItemId());
            boolean hasChanges = counter != null && counter.intValue() > 0;
            return hasChanges;
        }
    }

    /**
     * Marks the item so the coming changes count as remote. This does not nest: a later begin
     * overwrites the mode and any end removes it.
     */
    public void beginRemoteWorkItemChange(IWorkItemHandle target) {
        fWorkItemChangeModes.put(target.getItemId(), new Integer(WorkItemChangeEvent.REMOTE_CHANGE));
    }

    public void endRemoteWorkItemChange(IWorkItemHandle target) {
        fWorkItemChangeModes.remove(target.getItemId());
    }

    /**
     * Marks the item so featureChanged ignores the coming changes; like the remote mode it does
     * not nest.
     */
    public void beginUpgradeWorkItemChange(IWorkItemHandle target) {
        fWorkItemChangeModes.put(target.getItemId(), new Integer(WorkItemChangeEvent.UPGRADE_CHANGE));
    }

    public void endUpgradeWorkItemChange(IWorkItemHandle target) {
        fWorkItemChangeModes.remove(target.getItemId());
    }

    /**
     * With no mode entry, a change counts as LOCAL_CHANGE, the only kind that marks a copy dirty.
     */
    private int getWorkItemChangeMode(IWorkItemHandle target) {
        Integer mode = fWorkItemChangeModes.get(target.getItemId());
        if (mode != null) {
            return mode.intValue();
        }
        return WorkItemChangeEvent.LOCAL_CHANGE;
    }

    public void addWorkItemListener(IWorkItemListener listener) {
        fListenerList.add(listener);
    }

    public void removeWorkItemListener(IWorkItemListener listener) {
        fListenerList.remove(listener);
    }

    public void addWorkingCopyListener(IWorkingCopyListener listener) {
        fLiveCycleListenerLists.add(listener);
    }

    public void removeWorkingCopyListener(IWorkingCopyListener listener) {
        fLiveCycleListenerLists.remove(listener);
    }

    /**
     * Returns the list for the attribute and creates and stores one only when create is set.
     * Otherwise the result may be null.
     */
    private ListenerList getListeners(Map<String, ListenerList> listenerMap, String attributeIdentifier, boolean create) {
        ListenerList listeners = listenerMap.get(attributeIdentifier);
        if (listeners == null && create) {
            listeners = new ListenerList();
            listenerMap.put(attributeIdentifier, listeners);
        }
        return listeners;
    }

    public IDetailedStatus save(IWorkItemWorkingCopyManager manager, WorkItemWorkingCopy[] copies, IProgressMonitor monitor) throws TeamRepositoryException,
            MultiStaleDataException {
        return save(manager, copies, fWorkItemClient.getSaveTransport(), monitor);
    }

    /**
     * Requires a writable manager. Nothing is sent when no given copy is dirty. If any dirty copy
     * is marked deleted, a warning status is returned and no copy is saved. Copies pulled in by
     * link changes must be clean, or PendingItemChangesException lists them. Their connections,
     * taken in collectAdditionalCopies, are released in the finally block.
     */
    public IDetailedStatus save(IWorkItemWorkingCopyManager manager, WorkItemWorkingCopy[] copies, WorkItemSaveTransport transport, IProgressMonitor monitor)
            throws TeamRepositoryException, MultiStaleDataException {
        Assert.isTrue(((WorkItemWorkingCopyManager) manager).isWriteable());
        List<WorkItemWorkingCopy> changedCopies = collectChangedCopies(copies);
        if (changedCopies.isEmpty()) {
            return DetailedStatus.OK_STATUS;
        }
        List<WorkItemWorkingCopy> additionalCopies = new ArrayList<WorkItemWorkingCopy>();
        try {
            for (WorkItemWorkingCopy cur : changedCopies) {
                IWorkItem curItem = cur.getWorkItem();
                if (fDeletedItems.contains(curItem)) {
                    String message = NLS.bind(Messages.WorkItemWorkingCopyRegistry_WARNING_DELETED_WORK_ITEM, curItem.getHTMLSummary().getPlainText());
                    return new DetailedStatus(IStatus.WARNING, "com.ibm.team.workitem.client", 2, message, new TeamRepositoryException( //$NON-NLS-1$
                            message));
                }
                collectAdditionalCopies(manager, changedCopies, additionalCopies, cur);
            }
            List<IAuditableHandle> pendingChanges = new ArrayList<IAuditableHandle>();
            for (WorkItemWorkingCopy copy : additionalCopies) {
                if (copy.isDirty()) {
                    pendingChanges.add((IAuditableHandle) copy.getWorkItem().getItemHandle());
                }
            }
            if (!pendingChanges.isEmpty()) {
                throw new PendingItemChangesException(fWorkItemClient.getTeamRepository(), pendingChanges);
            }
            List<WorkItemWorkingCopy> allCopies = new ArrayList<WorkItemWorkingCopy>();
            allCopies.addAll(changedCopies);
            allCopies.addAll(additionalCopies);
            return saveAffected(manager, allCopies, transport, monitor);
        } finally {
            for (WorkItemWorkingCopy copy : additionalCopies) {
                disconnect(manager, copy.getWorkItem());
            }
        }
    }

    /**
     * Statuses come back in the order of handles. For each OK status inside the handle range, the
     * item at that index is marked deleted through the manager, which registers it with this
     * registry.
     */
    public List<IDetailedStatus> delete(IWorkItemWorkingCopyManager manager, List<IWorkItemHandle> handles, IProgressMonitor monitor) throws TeamRepositoryException {
        Assert.isTrue(((WorkItemWorkingCopyManager) manager).isWriteable());
        StatusResultDTO[] status = fWorkItemClient.deleteWorkItems0(handles, monitor);
        List<IDetailedStatus> result = new ArrayList<IDetailedStatus>(status.length);
        List<IWorkItemHandle> deletedItems = new ArrayList<IWorkItemHandle>();
        for (int idx = 0; idx < status.length; idx++) {
            StatusResultDTO cur = status[idx];
            // an empty request is answered with one OK status for no item
            if (cur.getSeverity() == IStatus.OK && idx < handles.size()) {
                deletedItems.add(handles.get(idx));
            }
            result.add(new DetailedStatus(new Status(cur.getSeverity(), "com.ibm.team.workitem.client", cur.getMessage()), cur.getOperationReport())); //$NON-NLS-1$
        }
        manager.markAsDeleted(deletedItems.toArray(new IWorkItemHandle[deletedItems.size()]));
        return result;
    }

    /**
     * Every copy must come from this client's repository, or IllegalArgumentException is thrown.
     * Clean copies are skipped, and a second copy of the same item is dropped, keeping the first.
     */
    private List<WorkItemWorkingCopy> collectChangedCopies(WorkItemWorkingCopy[] copies) {
        List<WorkItemWorkingCopy> toSave = new ArrayList<WorkItemWorkingCopy>(copies.length);
        Set<IWorkItemHandle> toSaveSet = new ItemHandleAwareHashSet<IWorkItemHandle>();
        for (WorkItemWorkingCopy wc : copies) {
            Object origin = wc.getWorkItem().getOrigin();
            if (!(origin instanceof ITeamRepository)) {
                throw new IllegalArgumentException("Working copy not connected to team repository"); //$NON-NLS-1$
            }
            if (!fWorkItemClient.getTeamRepository().equals(origin)) {
                throw new IllegalArgumentException("Working copies must belong to same team repository"); //$NON-NLS-1$
            }
            IWorkItemHandle handle = (IWorkItemHandle) wc.getWorkItem().getItemHandle();
            if (!toSaveSet.contains(handle) && wc.isDirty()) {
                toSaveSet.add(handle);
                toSave.add(wc);
            }
        }
        return toSave;
    }

    /**
     * Gathers connected copies of other items that the link changes in copy would touch, as
     * computed by DuplicateLinks. Each new one keeps the connection taken here, and a dirty one is
     * searched in turn, so a chain A to B to C is gathered. A copy already listed is released at
     * once. Since each item is added only once, the recursion ends.
     */
    private void collectAdditionalCopies(IWorkItemWorkingCopyManager manager, List<WorkItemWorkingCopy> changedCopies, List<WorkItemWorkingCopy> additionalCopies,
            WorkItemWorkingCopy copy) {
        List<IWorkItemHandle> handles = new DuplicateLinks().computeAffectedWorkItems(new SaveParameter(null, null, copy.getWorkItem(), copy.isReferencesSet() ? copy
                .getReferences() : null, null, copy.getWorkflowAction(), null, null, null, null, Collections.emptyList(), null, copy
                .getAdditionalSaveParameters()));
        for (IWorkItemHandle handle : handles) {
            if (!connectExisting(manager, handle, EMPTY_PROFILE)) {
                continue;
            }
            WorkItemWorkingCopy target = getWorkingCopy(manager, handle);
            boolean found = false;
            for (WorkItemWorkingCopy changedCopy : changedCopies) {
                if (changedCopy.getWorkItem().sameItemId(target.getWorkItem())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (WorkItemWorkingCopy additionalCopy : additionalCopies) {
                    if (additionalCopy.getWorkItem().sameItemId(target.getWorkItem())) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                disconnect(manager, handle);
            } else {
                additionalCopies.add(target);
                if (target.isDirty()) {
                    collectAdditionalCopies(manager, changedCopies, additionalCopies, target);
                }
            }
        }
    }

    /**
     * The progress is split into 10 for artifact uploads, 60 for the save call and 40 afterwards.
     * In the finally block every copy gets saved() with a status, even on failure. A failing save
     * gives every copy the error status, and a throwable other than TeamRepositoryException gives
     * a generic error. For several copies the result bundles only the non-OK statuses, or OK when
     * there are none.
     */
    private IDetailedStatus saveAffected(IWorkItemWorkingCopyManager manager, List<WorkItemWorkingCopy> copies, WorkItemSaveTransport transport, IProgressMonitor monitor)
            throws TeamRepositoryException, MultiStaleDataException {
        List<ArtifactLink> upload = new ArrayList<ArtifactLink>();
        for (WorkItemWorkingCopy copy : copies) {
            if (!copy.isReferencesSet()) {
                continue;
            }
            Collection<ArtifactLink> links = ((WorkItemWorkingCopyImpl) copy).getArtifactLinks();
            for (ArtifactLink link : links) {
                if (link.needsUpload()) {
                    upload.add(link);
                }
            }
        }
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.beginTask(Messages.WorkItemWorkingCopyRegistry_SAVING_WORK_ITEM, 100);
        SubMonitor subMonitor = progress.newChild(10);
        for (ArtifactLink link : upload) {
            link.upload(subMonitor);
        }
        for (WorkItemWorkingCopy copy : copies) {
            ((WorkItemWorkingCopyImpl) copy).aboutToBeSaved();
        }
        IDetailedStatus[] stati = null;
        IDetailedStatus saveProblem = null;
        try {
            stati = saveWorkItems(manager, copies, transport, progress.newChild(60));
        } catch (TeamRepositoryException x) {
            saveProblem = DetailedStatus.createFromException(Messages.WorkItemWorkingCopyRegistry_SAVE_EXCEPTION, x);
            throw x;
        } finally {
            if (stati == null && saveProblem == null) {
                saveProblem = new DetailedStatus(IStatus.ERROR, "com.ibm.team.workitem.client", 2, //$NON-NLS-1$
                        Messages.WorkItemWorkingCopyRegistry_SAVE_PROBLEM, null);
            }
            for (int i = 0; i < copies.size(); i++) {
                WorkItemWorkingCopyImpl wc = (WorkItemWorkingCopyImpl) copies.get(i);
                IDetailedStatus status;
                if (stati != null && saveProblem != null) {
                    if (stati[i].getSeverity() >= saveProblem.getSeverity()) {
                        status = stati[i];
                    } else {
                        status = saveProblem;
                    }
                } else if (stati != null) {
                    status = stati[i];
                } else {
                    status = saveProblem;
                }
                wc.saved(status);
            }
        }
        progress.worked(40);
        if (monitor != null) {
            monitor.done();
        }
        if (saveProblem != null) {
            return saveProblem;
        } else if (stati == null) {
            return DetailedStatus.OK_STATUS;
        } else if (stati.length == 1) {
            return stati[0];
        }
        MultiStatus result = new MultiStatus("com.ibm.team.workitem.client", 0, Messages.WorkItemWorkingCopyRegistry_SAVE_PROBLEMS, null); //$NON-NLS-1$
        for (int i = 0; i < stati.length; i++) {
            if (!stati[i].isOK()) {
                result.add(stati[i]);
            }
        }
        if (result.isOK()) {
            return DetailedStatus.OK_STATUS;
        }
        return new DetailedStatus(result);
    }

    /**
     * Sends all copies in one multi-save and applies the results. Each copy is wrapped in the
     * manager's compound change and remote mode, so the state written back from the server does
     * not mark it dirty and is reported as one event per item when the finally block ends the
     * change. The result array follows the order of workingCopies.
     */
    public IDetailedStatus[] saveWorkItems(final IWorkItemWorkingCopyManager manager, List<WorkItemWorkingCopy> workingCopies,
            WorkItemSaveTransport transport, IProgressMonitor monitor) throws TeamRepositoryException {
        ITeamRepository teamRepository = fWorkItemClient.getTeamRepository();
        IAuditableClient auditableClient = (IAuditableClient) teamRepository.getClientLibrary(IAuditableClient.class);
        IDetailedStatus[] result = new IDetailedStatus[workingCopies.size()];
        List<SaveParameterDTO> dependentParameters = null;
        List<SaveParameterDTO> saveParameters = null;
        MultiSaveResultDTO multiSaveResult = null;
        List<ArtifactLink> updatedLinks = new ArrayList<ArtifactLink>();
        try {
            SubMonitor progress = SubMonitor.convert(monitor, 100);
            dependentParameters = new ArrayList<SaveParameterDTO>();
            saveParameters = new ArrayList<SaveParameterDTO>();
            for (WorkItemWorkingCopy workingCopy : workingCopies) {
                IWorkItem workItem = workingCopy.getWorkItem();
                manager.beginCompoundWorkItemChange(workItem);
                beginRemoteWorkItemChange(workItem);
                // An unset creator is filled with the logged-in user, and an unset resolver with
                // the null-contributor handle, but only when the property is part of the copy's
                // profile.
                if (workItem.isPropertySet(IWorkItem.CREATOR_PROPERTY) && workItem.getCreator() == null) {
                    workItem.setCreator(teamRepository.loggedInContributor());
                }
                if (workItem.isPropertySet(IWorkItem.RESOLVER_PROPERTY) && ((WorkItem) workItem).getResolver() == null) {
                    ((WorkItem) workItem).setResolver((IContributorHandle) auditableClient.createAuditableHandle(IContributor.ITEM_TYPE,
                            DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
                }
                List<IAttachment> attachments = new ArrayList<IAttachment>();
                if (workingCopy.isReferencesSet()) {
                    Collection<ArtifactLink> links = ((WorkItemWorkingCopyImpl) workingCopy).getArtifactLinks();
                    SubMonitor subMonitor = progress.newChild(5);
                    for (ArtifactLink link : links) {
                        if (link.needsUpdate()) {
                            IAttachment attachment = link.createUpdatedAttachment(subMonitor);
                            attachments.add(attachment);
                            updatedLinks.add(link);
                        }
                    }
                }
                SaveParameterDTO saveParameter = createSaveParameter(workingCopy);
                saveParameter.getAttachments().addAll(attachments);
                saveParameters.add(saveParameter);
                // The dependent items of each copy are sent as separate save parameters ahead of
                // the work items in the multi-save parameter.
                for (IAuditable auditable : workingCopy.getDependentItems().getAll()) {
                    IAuditable copy = EMFHelper.copy(auditable);
                    SaveParameterDTO dependentParameter = Utils.createSaveParameter(copy, null, null, Collections.<String> emptySet());
                    dependentParameters.add(dependentParameter);
                }
            }
            MultiSaveParameterDTO multiSaveParameter = RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
            Utils.setUserTimeZone(multiSaveParameter, TimeZone.getDefault());
            Utils.setImport(multiSaveParameter);
            multiSaveParameter.getSaveParameters().addAll(dependentParameters);
            multiSaveParameter.getSaveParameters().addAll(saveParameters);
            multiSaveResult = fWorkItemClient.save(WorkItemCommon.getSaveWorkItemName(), multiSaveParameter, transport, progress.newChild(50));
            // On a conflicting update the incoming states are put into the shared cache before
            // checkSaveResult, so the copies can later be refreshed or merged against them.
            if (multiSaveResult.isConflictingUpdate()) {
                IReconcileReport[] reports = multiSaveResult.getReconcileReports();
                List<IAuditable> incoming = new ArrayList<IAuditable>(reports.length);
                for (IReconcileReport report : reports) {
                    incoming.add(report.getIncoming());
                }
                ((AuditableCommon) fWorkItemClient.getAuditableCommon()).update(incoming, progress.newChild(10));
            }
            Utils.checkSaveResult(auditableClient.getOrigin(), multiSaveResult);
            List<SaveResultDTO> saveResults = multiSaveResult.getSaveResults();
            // saveResults also hold the dependent items, so there may be more results than copies,
            // and results are matched to copies by item rather than by position.
            Assert.isTrue(workingCopies.size() <= saveResults.size());
            ItemHandleAwareHashMap<IAuditableHandle, SaveResultDTO> saveResultMap = buildSaveResultMap(saveResults);
            SubMonitor subMonitor = progress.newChild(5);
            for (int i = 0; i < workingCopies.size(); i++) {
                final WorkItemWorkingCopy workingCopy = workingCopies.get(i);
                final SaveResultDTO saveResult = saveResultMap.get(workingCopy.getWorkItem());
                Assert.isNotNull(saveResult);
                final IWorkItem target = workingCopy.getWorkItem();
                IAuditable source = saveResult.getUpdatedState();
                IWorkItem copy = (IWorkItem) source.getWorkingCopy();
                // When the saved state returned holds less than the copy's profile, the complete
                // state is fetched, so the profile assertion in remoteUpdate holds.
                if (!ItemProfile.computeProfile(target).isMatched(copy)) {
                    source = (IWorkItem) fWorkItemClient.getTeamRepository().itemManager().fetchCompleteState(source, subMonitor);
                }
                final IWorkItem finalSource = (IWorkItem) source;
                ((WorkItemWorkingCopyImpl) workingCopy).write(new WorkingCopyRunnable<Void>() {
                    @Override
                    public Void run() {
                        // The copy is overwritten with the saved state and its references are
                        // replaced by the returned links, clearing its local changes.
                        remoteUpdate(manager, workingCopy, finalSource, saveResult.getUpdatedLinks(), false, false);
                        return null;
                    }
                });
                result[i] = new DetailedStatus(saveResult.getStatus(), saveResult.getOperationReport());
            }
            subMonitor.done();
            List<IAuditable> updatedStates = new ArrayList<IAuditable>(saveResults.size());
            List<IAttachment> updatedAttachments = new ArrayList<IAttachment>(saveResults.size());
            for (SaveResultDTO saveResult : saveResults) {
                updatedStates.add(saveResult.getUpdatedState());
                updatedAttachments.addAll(saveResult.getUpdatedAttachments());
            }
            // Every returned state goes into the shared cache, and the cached objects become the
            // copies' shared items. The dependent items already saved are cleared from each copy.
            List<IAuditable> sharedItems = ((AuditableClient) auditableClient).update(updatedStates, progress.newChild(10));
            Assert.isTrue(updatedStates.size() == sharedItems.size());
            ItemHandleAwareHashMap<IAuditableHandle, IAuditable> sharedItemMap = buildSharedItemMap(sharedItems);
            for (int i = 0; i < workingCopies.size(); i++) {
                WorkItemWorkingCopy workingCopy = workingCopies.get(i);
                IAuditable sharedItem = sharedItemMap.get(workingCopy.getWorkItem());
                Assert.isNotNull(sharedItem);
                ((WorkItemWorkingCopyImpl) workingCopy).setSharedItem((IWorkItem) sharedItem);
                workingCopy.getDependentItems().clear();
            }
            ((AuditableClient) auditableClient).update(updatedAttachments, progress.newChild(10));
            for (ArtifactLink link : updatedLinks) {
                link.updateSuccessful();
            }
        } finally {
            if (saveParameters != null) {
                for (SaveParameterDTO parameter : saveParameters) {
                    Utils.detachItems(parameter);
                }
            }
            if (multiSaveResult != null) {
                Utils.detachItems(multiSaveResult);
            }
            for (ArtifactLink link : updatedLinks) {
                link.updateFinished();
            }
            for (int i = 0; i < workingCopies.size(); i++) {
                IWorkItem workItem = workingCopies.get(i).getWorkItem();
                endRemoteWorkItemChange(workItem);
                manager.endCompoundWorkItemChange(workItem);
            }
            if (monitor != null && !monitor.isCanceled()) {
                monitor.done();
            }
        }
        return result;
    }

    private ItemHandleAwareHashMap<IAuditableHandle, IAuditable> buildSharedItemMap(List<IAuditable> sharedItems) {
        ItemHandleAwareHashMap<IAuditableHandle, IAuditable> map = new ItemHandleAwareHashMap<IAuditableHandle, IAuditable>();
        for (IAuditable sharedItem : sharedItems) {
            map.put((IAuditableHandle) sharedItem.getItemHandle(), sharedItem);
        }
        return map;
    }

    private ItemHandleAwareHashMap<IAuditableHandle, SaveResultDTO> buildSaveResultMap(List<SaveResultDTO> saveResults) {
        ItemHandleAwareHashMap<IAuditableHandle, SaveResultDTO> map = new ItemHandleAwareHashMap<IAuditableHandle, SaveResultDTO>();
        for (SaveResultDTO saveResult : saveResults) {
            map.put((IAuditableHandle) saveResult.getUpdatedState().getItemHandle(), saveResult);
        }
        return map;
    }

    /**
     * Builds the save parameter from a snapshot of the item, taken under the copy's read lock. The
     * added parameter values stay in the copy's own parameter collection. A global configuration
     * parameter is added only when the project area has a configuration URI.
     */
    private SaveParameterDTO createSaveParameter(final WorkItemWorkingCopy workingCopy) {
        return ((WorkItemWorkingCopyImpl) workingCopy).read(new WorkingCopyRunnable<SaveParameterDTO>() {
            @Override
            public SaveParameterDTO run() {
                IWorkItem workItem = EMFHelper.copy(workingCopy.getWorkItem());
                workingCopy.getAdditionalSaveParameters().add("com.ibm.team.workitem.common.internal.updateExtendedRichText2"); //$NON-NLS-1$
                workingCopy.getAdditionalSaveParameters().add("com.ibm.team.workitem.common.internal.updateExtendedRichTextFromReadOnlyClient"); //$NON-NLS-1$
                String globalConfigurationURI = GlobalConfigurationManager.getInstance().getGlobalConfigurationURIString(
                        workingCopy.getWorkItem().getProjectArea());
                if (globalConfigurationURI != null) {
                    workingCopy.getAdditionalSaveParameters().add(ConfigurationManagementUtil.createSaveParameterValue(globalConfigurationURI));
                }

                if (!workingCopy.isReferencesSet()) {
                    return Utils.createSaveParameter(workItem, null, workingCopy.getWorkflowAction(), workingCopy.getAdditionalSaveParameters());
                }
                return Utils.createSaveParameter(workItem, workingCopy.getReferences(), workingCopy.getWorkflowAction(), workingCopy.getAdditionalSaveParameters());
            }
        });
    }

    /**
     * Returns the item's handle when given a full item, so fLinksCache stores handles as keys
     * rather than full items.
     */
    @SuppressWarnings("unchecked")
    private <T extends IItemHandle> T handle(T handle) {
        return (T) (handle instanceof IItem ? ((IItem) handle).getItemHandle() : handle);
    }

    /**
     * Only items with a registered copy are marked. Each gets a "deleted" working copy event, and
     * its copy stays registered until its connections are released.
     */
    void addToDeleted(IWorkItemHandle[] handles) {
        for (IWorkItemHandle cur : handles) {
            if (fWorkingCopies.containsKey(cur)) {
                fDeletedItems.add(cur);
                final WorkItemWorkingCopyImpl curCopy = fWorkingCopies.get(cur);
                curCopy.fireWorkingCopyChanged(WorkingCopyEvent.createWorkingCopyEvent(curCopy, "deleted")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Hook set on each registered working item. It passes attribute changes reported by the model
     * to the registry's event path, and lets the copy check a new working-copy predecessor. The
     * lookup is released with canRefresh false so that no refresh starts during the check.
     */
    private class InternalAttributeChangedNotfier extends AttributeChangedNotifier {
        @Override
        public void fireAttributeChanged(IWorkItem workItem, String attributeIdentifier, IAdaptable details) {
            fireWorkItemChanged(workItem, attributeIdentifier, details);
        }

        @Override
        public void validateWorkingCopyPredecessor(IWorkItem workItem, UUID newWorkingCopyPredecessor) {
            boolean connected = connectLocal(fSystemWorkingCopyManager, workItem, EMPTY_PROFILE);
            Assert.isTrue(connected);
            try {
                WorkItemWorkingCopy workingCopy = getWorkingCopy(fSystemWorkingCopyManager, workItem);
                ((WorkItemWorkingCopyImpl) workingCopy).assertIsValidWorkingCopyPredecessor(newWorkingCopyPredecessor);
            } finally {
                disconnect(fSystemWorkingCopyManager, workItem, false);
            }
        }
    }

    /**
     * One object serving three roles: an EMF adapter on registered items and their approvals,
     * approval descriptors and custom attribute entries; a link event listener; and a shared item
     * change listener. All three feed changes into the registry's copies and events.
     */
    private class InternalListener extends EMFListener implements IListener, ISharedItemChangeListener {
        /**
         * Adapters go on the item, on every entry of each many-valued custom attribute feature,
         * and on approvals and approval descriptors, so changes inside those objects also reach
         * featureChanged. The notifier and the registry are set last.
         */
        public void install(WorkItemWorkingCopyImpl workingCopy) {
            IWorkItem workItem = workingCopy.getWorkItem();
            ((EObject) workItem).eAdapters().add(this);
            for (String property : IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES) {
                EStructuralFeature feature = ModelPackage.eINSTANCE.getWorkItem().getEStructuralFeature(property);
                if (feature != null && feature.isMany() && isStateExtensionFeature(feature)) {
                    Collection<?> collection = (Collection<?>) ((EObject) workItem).eGet(feature);
                    for (Object object : collection) {
                        install(object);
                    }
                }
            }
            collectionInstall(workItem, ModelPackage.eINSTANCE.getWorkItem_InternalApprovalDescriptors());
            collectionInstall(workItem, ModelPackage.eINSTANCE.getWorkItem_InternalApprovals());
            workItem.setAttributeChangedNotifier(fInternalNotfier);
            workingCopy.setRegistry(WorkItemWorkingCopyRegistry.this);
        }

        public void uninstall(WorkItemWorkingCopyImpl workingCopy) {
            IWorkItem workItem = workingCopy.getWorkItem();
            ((EObject) workItem).eAdapters().remove(this);
            for (String property : IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES) {
                EStructuralFeature feature = ModelPackage.eINSTANCE.getWorkItem().getEStructuralFeature(property);
                if (feature != null && feature.isMany() && isStateExtensionFeature(feature)) {
                    Collection<?> collection = (Collection<?>) ((EObject) workItem).eGet(feature);
                    for (Object object : collection) {
                        uninstall(object);
                    }
                }
            }
            collectionUninstall(workItem, ModelPackage.eINSTANCE.getWorkItem_InternalApprovalDescriptors());
            collectionUninstall(workItem, ModelPackage.eINSTANCE.getWorkItem_InternalApprovals());
            workItem.setAttributeChangedNotifier(null);
            workingCopy.setRegistry(null);
        }

        /**
         * An unset feature is skipped, so reading it does not create an empty collection.
         */
        private void collectionInstall(IWorkItem workItem, EStructuralFeature feature) {
            EObject eObject = (EObject) workItem;
            if (!eObject.eIsSet(feature)) {
                return;
            }
            Object object = eObject.eGet(feature);
            @SuppressWarnings("unchecked")
            Collection<Object> collection = (Collection<Object>) object;
            for (Object value : collection) {
                if (value instanceof EObject) {
                    ((EObject) value).eAdapters().add(this);
                }
            }
        }

        private void collectionUninstall(IWorkItem workItem, EStructuralFeature feature) {
            EObject eObject = (EObject) workItem;
            if (!eObject.eIsSet(feature)) {
                return;
            }
            Object object = eObject.eGet(feature);
            @SuppressWarnings("unchecked")
            Collection<Object> collection = (Collection<Object>) object;
            for (Object value : collection) {
                if (value instanceof EObject) {
                    ((EObject) value).eAdapters().remove(this);
                }
            }
        }

        private void install(Object value) {
            if (canAdapt(value)) {
                ((EObject) value).eAdapters().add(this);
            }
        }

        private void uninstall(Object value) {
            if (canAdapt(value)) {
                ((EObject) value).eAdapters().remove(this);
            }
        }

        private boolean canAdapt(Object value) {
            if (!isStateExtensionEntry(value) && !isApprovalValue(value)) {
                return false;
            }
            return true;
        }

        private boolean isApprovalValue(Object value) {
            if (!(value instanceof ApprovalImpl) && !(value instanceof ApprovalDescriptorImpl)) {
                return false;
            }
            return true;
        }

        /**
         * The adapter is moved from oldValue to newValue, so newly added approvals or entries are
         * observed and removed ones are not. The change is then traced to its work item and turned
         * into an attribute identifier plus change details. Changes made in upgrade mode, and most
         * Auditable bookkeeping features, produce no event.
         */
        @Override
        protected void featureChanged(Object notifier, EStructuralFeature feature, Object oldValue, Object newValue, int position) {
            uninstall(oldValue);
            install(newValue);
            IWorkItem workItem = findWorkItem(notifier);
            // changes made while upgrading a working copy are not reported
            if (workItem == null || getWorkItemChangeMode(workItem) == WorkItemChangeEvent.UPGRADE_CHANGE) {
                return;
            }
            if (!filtered(feature)) {
                String identifier;
                Object details = null;
                // A change to the custom attribute map itself names the attribute by the entry
                // key. For example, adding the entry "foo" with value 5 gives identifier foo, old
                // value null, new value 5 and position -1, which becomes a plain ChangeDetails.
                // Replacing an entry with one under another key fires one event for each key.
                if (isStateExtensionFeature(feature)) {
                    String oldIdentifier = oldValue instanceof Map.Entry ? (String) ((Map.Entry<?, ?>) oldValue).getKey() : null;
                    String newIdentifier = newValue instanceof Map.Entry ? (String) ((Map.Entry<?, ?>) newValue).getKey() : null;
                    if (oldIdentifier == null && newIdentifier == null) {
                        return;
                    } else if (oldIdentifier != null && newIdentifier != null && !oldIdentifier.equals(newIdentifier)) {
                        fireWorkItemChanged(workItem, oldIdentifier, null);
                        fireWorkItemChanged(workItem, newIdentifier, null);
                        return;
                    }
                    identifier = oldIdentifier != null ? oldIdentifier : newIdentifier;
                    oldValue = oldValue instanceof Map.Entry ? ((Map.Entry<?, ?>) oldValue).getValue() : null;
                    newValue = newValue instanceof Map.Entry ? ((Map.Entry<?, ?>) newValue).getValue() : null;
                    position = -1;
                } else if (isStateExtensionEntry(notifier)) {
                    if (!"value".equals(feature.getName())) { //$NON-NLS-1$
                        return;
                    }
                    identifier = (String) ((Map.Entry<?, ?>) notifier).getKey();
                } else {
                    identifier = feature.getName();
                }
                // For changes on the item itself, attributes of type eSignature produce no event.
                // A failed lookup is logged, and the event is still sent.
                if (notifier instanceof IWorkItem) {
                    try {
                        IProjectAreaHandle projectArea;
                        if (workItem.isPropertySet(IWorkItem.PROJECT_AREA_PROPERTY)) {
                            projectArea = workItem.getProjectArea();
                        } else {
                            IAuditableCommon auditableCommon = fWorkItemClient.getAuditableCommon();
                            ItemProfile<IWorkItem> profile = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, new String[] { IWorkItem.PROJECT_AREA_PROPERTY });
                            IWorkItem resolved = auditableCommon.resolveAuditable(workItem, profile, null);
                            projectArea = resolved.getProjectArea();
                        }
                        IAttribute attribute = findAttribute(projectArea, identifier);
                        if (attribute != null && "eSignature".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                            return;
                        }
                    } catch (TeamRepositoryException x) {
                        ModelPlugin.log(x.getMessage(), x);
                    }
                }
                // Comment details are built only for a single add or remove at a known position;
                // other comment changes are sent without details.
                if (ModelPackage.eINSTANCE.getWorkItem_InternalComments().equals(feature)) {
                    if (oldValue == null && newValue != null && position != -1) {
                        details = new CommentsChangeDetails((IComment) newValue, null, position, true);
                    } else if (oldValue != null && newValue == null && position != -1) {
                        details = new CommentsChangeDetails((IComment) oldValue, null, position, false);
                    }
                } else if (notifier instanceof IApproval) {
                    details = new ApprovalChangeDetails((IApproval) notifier, identifier, oldValue, newValue);
                    identifier = ((EObject) notifier).eContainingFeature().getName();
                } else if (notifier instanceof IApprovalDescriptor) {
                    details = new ApprovalChangeDetails((IApprovalDescriptor) notifier, identifier, oldValue, newValue);
                    identifier = ((EObject) notifier).eContainingFeature().getName();
                } else if (ModelPackage.eINSTANCE.getWorkItem_MultiItemExtensions().equals(feature)) {
                    Set<Object> oldValues = new ItemHandleAwareHashSet<Object>();
                    Set<Object> newValues = new ItemHandleAwareHashSet<Object>();

                    if (oldValue instanceof List<?>) {
                        oldValues.addAll((List<?>) oldValue);
                    } else if (oldValue != null) {
                        oldValues.add(oldValue);
                    }
                    if (newValue instanceof List<?>) {
                        newValues.addAll((List<?>) newValue);
                    } else if (newValue != null) {
                        newValues.add(newValue);
                    }
                    List<Object> added = new ArrayList<Object>();
                    for (Object obj : newValues) {
                        if (!oldValues.contains(obj)) {
                            added.add(obj);
                        }
                    }
                    List<Object> removed = new ArrayList<Object>();
                    for (Object obj : oldValues) {
                        if (!newValues.contains(obj)) {
                            removed.add(obj);
                        }
                    }
                    details = new ListChangeDetails(added, removed);
                } else {
                    try {
                        IProjectAreaHandle projectArea;
                        if (workItem.isPropertySet(IWorkItem.PROJECT_AREA_PROPERTY)) {
                            projectArea = workItem.getProjectArea();
                        } else {
                            IAuditableCommon auditableCommon = fWorkItemClient.getAuditableCommon();
                            ItemProfile<IWorkItem> profile = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, new String[] { IWorkItem.PROJECT_AREA_PROPERTY });
                            IWorkItem resolved = auditableCommon.resolveAuditable(workItem, profile, null);
                            projectArea = resolved.getProjectArea();
                        }
                        IAttribute attribute = findAttribute(projectArea, identifier);
                        // Raw strings are turned into the attribute's value types so listeners get
                        // typed values. Empty enumeration strings become null, tags and string
                        // lists become SeparatedStringList, and enumeration lists become
                        // identifier lists.
                        if (attribute != null && AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
                            Class<? extends ILiteral> enumerationType = ((EnumerationAttributeType) AttributeTypes.getAttributeType(attribute.getAttributeType()))
                                    .getEnumerationType();
                            if (oldValue instanceof String) {
                                oldValue = ((String) oldValue).length() > 0 ? Identifier.create(enumerationType, (String) oldValue) : null;
                            }
                            if (newValue instanceof String) {
                                newValue = ((String) newValue).length() > 0 ? Identifier.create(enumerationType, (String) newValue) : null;
                            }
                        }
                        if (attribute != null
                                && ("tags".equals(attribute.getAttributeType()) || "stringList".equals(attribute.getAttributeType()))) { //$NON-NLS-1$ //$NON-NLS-2$
                            if (oldValue instanceof String) {
                                oldValue = new SeparatedStringList((String) oldValue);
                            }
                            if (newValue instanceof String) {
                                newValue = new SeparatedStringList((String) newValue);
                            }
                        }
                        if (attribute != null && AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())) {
                            String containedType = AttributeTypes.getContainedType(attribute.getAttributeType());
                            Class<? extends ILiteral> enumerationType = ((EnumerationAttributeType) AttributeTypes.getAttributeType(containedType))
                                    .getEnumerationType();
                            if (oldValue instanceof String) {
                                oldValue = new SeparatedStringList((String) oldValue).toIdentifiers(enumerationType);
                            }
                            if (newValue instanceof String) {
                                newValue = new SeparatedStringList((String) newValue).toIdentifiers(enumerationType);
                            }
                        }
                        // When the project area was changed earlier in the same compound change,
                        // the attribute is looked up in the old project area. For example, after a
                        // move from P1 to P2, an enumeration attribute is converted using P1's
                        // definition. Only values still held as strings are converted again.
                        IProjectAreaHandle oldProjectArea = null;
                        synchronized (fCompoundWorkItemChangeLock) {
                            if (hasCompoundChange(workItem)) {
                                WorkItemChangeEvent event = fCompoundWorkItemChangeEvents.get(workItem.getItemId());
                                ChangeDetails projectChange = event != null ? event.getAttributeChangeDetails(IWorkItem.PROJECT_AREA_PROPERTY, ChangeDetails.class) : null;
                                if (projectChange != null && projectChange.getOldValue() instanceof IProjectAreaHandle
                                        && !projectArea.sameItemId((IProjectAreaHandle) projectChange.getOldValue())) {
                                    oldProjectArea = (IProjectAreaHandle) projectChange.getOldValue();
                                }
                            }
                        }
                        if (oldProjectArea != null) {
                            attribute = findAttribute(oldProjectArea, identifier);
                        }
                        if (attribute != null && AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
                            Class<? extends ILiteral> enumerationType = ((EnumerationAttributeType) AttributeTypes.getAttributeType(attribute.getAttributeType()))
                                    .getEnumerationType();
                            if (oldValue instanceof String) {
                                oldValue = ((String) oldValue).length() > 0 ? Identifier.create(enumerationType, (String) oldValue) : null;
                            }
                            if (newValue instanceof String) {
                                newValue = ((String) newValue).length() > 0 ? Identifier.create(enumerationType, (String) newValue) : null;
                            }
                        }
                    } catch (TeamRepositoryException x) {
                        ModelPlugin.log(x.getMessage(), x);
                    }
                    // A change that leaves the value equal produces no event.
                    if (equalValues(oldValue, newValue)) {
                        return;
                    }
                    // Position -1 means a single-valued change. A list change at a position is
                    // reported as one removed or one added element.
                    if (position == -1) {
                        details = new ChangeDetails(oldValue, newValue);
                    } else if (oldValue != null && newValue == null) {
                        details = new ListChangeDetails(Collections.emptyList(), Collections.singletonList(oldValue));
                    } else if (newValue != null && oldValue == null) {
                        details = new ListChangeDetails(Collections.singletonList(newValue), Collections.emptyList());
                    }
                }
                fireWorkItemChanged(workItem, identifier, (IAdaptable) details);
            }
        }

        /**
         * Uses the client's attribute cache first and asks the server only on a miss.
         */
        private IAttribute findAttribute(IProjectAreaHandle projectAreaHandle, String identifier) throws TeamRepositoryException {
            IAttribute attribute = fWorkItemClient.findCachedAttribute(projectAreaHandle, identifier);
            if (attribute == null) {
                attribute = fWorkItemClient.findAttribute(projectAreaHandle, identifier, null);
            }
            return attribute;
        }

        /**
         * Walks up the EMF containers to the owning work item. It returns null for objects not
         * contained in one, and those changes are ignored.
         */
        private IWorkItem findWorkItem(Object notifier) {
            while (notifier instanceof EObject && !(notifier instanceof IWorkItem)) {
                notifier = ((EObject) notifier).eContainer();
            }
            if (notifier instanceof IWorkItem) {
                return (IWorkItem) notifier;
            }
            return null;
        }

        /**
         * Features inherited from Auditable are filtered, except custom attributes and the context
         * id, modified-by and modified features, which are still reported.
         */
        private boolean filtered(EStructuralFeature feature) {
            if (!isStateExtensionFeature(feature) && !IItem.CONTEXT_ID_PROPERTY.equals(feature.getName()) && !IItem.MODIFIED_BY_PROPERTY.equals(feature.getName())
                    && !IItem.MODIFIED_PROPERTY.equals(feature.getName())) {
                if (RepositoryPackage.eINSTANCE.getAuditable().getEAllStructuralFeatures().contains((feature))) {
                    return true;
                }
                return false;
            }
            return false;
        }

        private boolean isStateExtensionFeature(EStructuralFeature feature) {
            // By Java precedence this reads (container is a supertype of Auditable and the name is
            // a custom attribute property) or the name is a work item custom attribute property.
            if (feature.getEContainingClass().isSuperTypeOf(RepositoryPackage.eINSTANCE.getAuditable())
                    && IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES.contains(feature.getName())
                    || IWorkItem.WORKITEM_CUSTOM_ATTRIBUTE_PROPERTIES.contains(feature.getName())) {
                return true;
            }
            return false;
        }

        private boolean isStateExtensionEntry(Object notifier) {
            if (!(notifier instanceof EObject)) {
                return false;
            }
            EObject object = (EObject) notifier;
            EStructuralFeature feature = object.eContainingFeature();
            if (feature == null) {
                return false;
            }
            return isStateExtensionFeature(feature);
        }

        /**
         * Item handles count as equal when their item ids match, whatever their state ids or
         * object identity.
         */
        private boolean equalValues(Object oldValue, Object newValue) {
            if (oldValue == newValue) {
                return true;
            } else if (oldValue == null) {
                return false;
            } else if (oldValue instanceof IItemHandle && newValue instanceof IItemHandle) {
                return ((IItemHandle) oldValue).getItemId().equals(((IItemHandle) newValue).getItemId());
            }
            return oldValue.equals(newValue);
        }

        /**
         * Link saves and deletions reported by the link manager, including those queued by
         * remoteUpdate, are applied to the copies at both ends under the system manager.
         */
        public void handleEvents(List events) {
            for (Iterator iter = events.iterator(); iter.hasNext();) {
                IEvent event = (IEvent) iter.next();
                if (!(event instanceof ILinkEvent)) {
                    continue;
                }
                ILinkEvent linkEvent = (ILinkEvent) event;
                ILink link = linkEvent.getLink();
                if ("com.ibm.team.links.LinkSaveEvent".equals(event.getEventType())) { //$NON-NLS-1$
                    handleAddedLink(fSystemWorkingCopyManager, link);
                } else if ("com.ibm.team.links.LinkDeletedEvent".equals(event.getEventType())) { //$NON-NLS-1$
                    handleRemovedLink(fSystemWorkingCopyManager, link);
                }
            }
        }

        /**
         * For each changed work item with a registered copy: a copy open for writing only has its
         * stale state updated, so local edits are not lost; any other copy whose base state
         * differs from the new shared item is refreshed to it. The temporary connection is
         * released in the finally block.
         */
        public void itemsChanged(List events) {
            for (Iterator iter = events.iterator(); iter.hasNext();) {
                ISharedItemChangeEvent event = (ISharedItemChangeEvent) iter.next();
                if (event.getSharedItem() instanceof IWorkItem) {
                    final IWorkItemHandle handle = (IWorkItemHandle) event.getSharedItem().getItemHandle();
                    boolean connected = connectExisting(fSystemWorkingCopyManager, handle, EMPTY_PROFILE);
                    if (connected) {
                        try {
                            final WorkItemWorkingCopyImpl workingCopy = (WorkItemWorkingCopyImpl) getWorkingCopy(fSystemWorkingCopyManager, handle);
                            if (workingCopy.hasWriteConnection()) {
                                workingCopy.updateStaleState();
                            } else {
                                IWorkItem baseState = workingCopy.getBaseState();
                                IWorkItem sharedItem = workingCopy.getSharedItem();
                                boolean isStale = baseState != null && sharedItem != null && !baseState.sameStateId(sharedItem);
                                if (isStale) {
                                    refresh(fSystemWorkingCopyManager, handle);
                                }
                            }
                        } finally {
                            disconnect(fSystemWorkingCopyManager, handle);
                        }
                    }
                }
            }
        }
    }

}
