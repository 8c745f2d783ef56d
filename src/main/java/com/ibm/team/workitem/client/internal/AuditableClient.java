/*
 * Gives work-item code client-side access to repository auditables by fetching them through the
 * team repository's item manager and keeping the inherited auditable cache in step. An inner
 * listener is installed at construction for every auditable item type; it caches changed items and
 * clears them from fNotFound, a set of item ids that earlier resolves could not find. The resolve
 * methods consult and extend fNotFound, split large requests into chunks and return lists parallel
 * to the requested handles. The fetch-newer methods ask the work item repository service for
 * states newer than the cached ones. The remaining methods delegate to process, content,
 * enumeration and access group client libraries of the same repository.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.icu.util.ULocale;
import com.ibm.team.process.client.IAccessGroupClientService;
import com.ibm.team.process.client.IClientProcess;
import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.internal.client.IProcessInternalClientService;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IEnumerationClient;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.AuditableCache;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.linkdetection.WorkItemTextLinkDetector;
import com.ibm.team.workitem.common.internal.util.AuditablesHelper;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class AuditableClient extends AuditableCommon implements IAuditableClient {

    /**
     * Capacity for the contributor item-type cache; the project area and team area caches
     * registered in the constructor use the PrimitiveCache default.
     */
    private static final int CONTRIBUTOR_TYPE_CACHE_SIZES = 1000;
    /**
     * Upper bound on handles sent in one item manager fetch; longer lists are split into chunks of
     * at most this many.
     */
    private static final int MAX_FETCHED_ITEMS_PER_REQUEST = 2048;
    private IClientLibraryContext fContext;
    private ITeamRepository fTeamRepository;
    /**
     * Item-manager listener that keeps this client's cache and fNotFound in step with shared items
     * the repository reports as changed.
     */
    private class InternalListener implements ISharedItemChangeListener {
        public void install(ITeamRepository repository) {
            // Registers for every registered item type whose isAuditable() is true, so no
            // auditable change escapes the cache update.
            IItemType[] itemTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
            for (int i = 0; i < itemTypes.length; i++) {
                if (itemTypes[i].isAuditable()) {
                    repository.itemManager().addItemChangeListener(itemTypes[i], this);
                }
            }
        }

        public void uninstall(ITeamRepository repository) {
            // Purges this listener from the item manager as a whole, so all registrations made in
            // install go at once.
            repository.itemManager().purgeItemChangeListener(this);
        }

        /**
         * First caches every changed auditable, then, under the fNotFound lock, drops each changed
         * item's id so a later resolve fetches it again instead of returning null.
         */
        public void itemsChanged(List events) {
            Iterator iter = events.iterator();
            while (iter.hasNext()) {
                ISharedItemChangeEvent event = (ISharedItemChangeEvent)iter.next();
                if (event.getSharedItem() instanceof IAuditable) {
                    getCache().cache((IAuditable)event.getSharedItem());
                }
            }
            // fNotFound is a plain HashSet also read and written by resolving threads, so every
            // access goes through this lock.
            synchronized (fNotFound) {
                iter = events.iterator();
                while (iter.hasNext()) {
                    ISharedItemChangeEvent event = (ISharedItemChangeEvent)iter.next();
                    // The id is removed for every event, including non-auditable shared items.
                    fNotFound.remove(event.getSharedItem().getItemId());
                }
            }
        }
    }

    private InternalListener fInternalListener = new InternalListener();
    /**
     * Ids of items a previous resolve found missing; the resolve methods skip these and return
     * null in their place until a change event, update or updateFromItemManager removes the id.
     */
    private Set<UUID> fNotFound = new HashSet<UUID>();

    /**
     * Installs the listener before the item-type caches are registered, then sets a process-wide
     * helper on WorkItemTextLinkDetector, so constructing a second client replaces that helper for
     * all callers.
     */
    public AuditableClient(IClientLibraryContext context) {
        super(new ClientServiceContext(context));
        fContext = context;
        fTeamRepository = context.teamRepository();
        fInternalListener.install(fTeamRepository);
        addItemTypeCache(IContributor.ITEM_TYPE, new AuditableCache.PrimitiveCache(CONTRIBUTOR_TYPE_CACHE_SIZES));
        addItemTypeCache(IProjectArea.ITEM_TYPE, new AuditableCache.PrimitiveCache());
        addItemTypeCache(ITeamArea.ITEM_TYPE, new AuditableCache.PrimitiveCache());
        WorkItemTextLinkDetector.setClientHelper(ClientLinkDetectorHelper.getInstance());
    }

    /**
     * Returns null for a null handle; otherwise fetches with DEFAULT and caches the result.
     * fNotFound is neither consulted nor updated here.
     */
    @Override
	public <T extends IAuditable> T resolveAuditable(IAuditableHandle handle, ItemProfile<T> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        T current = null;
        if (handle != null) {
            current = (T)fTeamRepository.itemManager().fetchPartialItem(handle, IItemManager.DEFAULT,
                AuditablesHelper.getProperties(profile, handle.getItemType()), monitor);
            getCache().cache(current);;
        }
        return current;
    }

	
    @Override
	public <T extends IAuditable> List<T> resolveAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor)
    throws TeamRepositoryException {
    	// Flags 0 means the plain, non-permission-aware fetch with DEFAULT.
    	return doResolveAuditables(handles, profile, 0, monitor);
    }
    
    /**
     * Bit 1 of flags switches to the permission-aware path. Bit 2, checked in both paths, asks the
     * item manager for REFRESH instead of DEFAULT.
     */
    public <T extends IAuditable> List<T> resolveAuditables2(List<? extends IAuditableHandle> handles, ItemProfile<T> profile,
            int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        // flag 1 selects the permission-aware fetch
        if(isSet(flags, 1)) {
        	// The flags go on unchanged, so bit 2 still selects REFRESH inside the
        	// permission-aware path.
        	return doResolveAuditablesPermissionAware(handles, profile, flags, monitor);
        }
        return doResolveAuditables(handles, profile, flags, monitor); 
    }

    @Override
	public <T extends IAuditable> List<T> resolveAuditablesPermissionAware(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor)
			throws TeamRepositoryException {
	    	// Flags 0 keeps the fetch at DEFAULT.
	    	return doResolveAuditablesPermissionAware(handles, profile, 0, monitor);
	}

    /**
     * Filters out ids in fNotFound, fetches the rest in chunks, then rebuilds a list with one
     * entry per requested handle, nulls for skipped or missing items. New nulls are recorded in
     * fNotFound. Example: handles [A,B,C], B already in fNotFound, fetch of [A,C] returns
     * [a,null]; result is [a,null,null] and C joins fNotFound.
     */
    private <T extends IAuditable> List<T> doResolveAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, int flags, IProgressMonitor monitor)
    throws TeamRepositoryException {
    	// Also needed because the code below reads handles.get(0) for the item type; the empty
    	// list returned is immutable.
    	if(handles.isEmpty()) return Collections.emptyList();
        // Copying under the lock gives a snapshot, so listener removals during the fetch do not
        // disturb it.
        List<IAuditableHandle> doResolve = new ArrayList<IAuditableHandle>();
        synchronized (fNotFound) {
            for(IAuditableHandle handle:handles) {
                if (!fNotFound.contains(handle.getItemId()))
                    doResolve.add(handle);
            }
        }
        List<T> resolved = null;
        // Only lists longer than MAX_FETCHED_ITEMS_PER_REQUEST are split; exactly 2048 handles
        // still go in one request.
        if(doResolve.size() > MAX_FETCHED_ITEMS_PER_REQUEST) {
        	List<IAuditableHandle> itemHandlesChunk;
        	int itemHandleCount = doResolve.size();
        	resolved = new ArrayList<T>(itemHandleCount);
        	// The step is the chunk just fetched. For 5000 handles the chunks are [0,2048),
        	// [2048,4096) and [4096,5000), the last holding 904 handles.
        	for (int i = 0; i < itemHandleCount; i += itemHandlesChunk.size()) {
				itemHandlesChunk = doResolve.subList(i, Math.min(i+MAX_FETCHED_ITEMS_PER_REQUEST, itemHandleCount));
				// Properties come from the first handle's item type, so a mixed-type list is
				// fetched with one type's property set.
				List<T> resolvedItemChunk = updateFromItemManager((List<T>)fTeamRepository.itemManager().fetchPartialItems(itemHandlesChunk, 
						isSet(flags, 2) ? IItemManager.REFRESH : IItemManager.DEFAULT, 
			            AuditablesHelper.getProperties(profile, handles.get(0).getItemType()), monitor), monitor);
				resolved.addAll(resolvedItemChunk);
			}
        } else {
	        resolved = updateFromItemManager((List<T>)fTeamRepository.itemManager().fetchPartialItems(doResolve, 
	              		isSet(flags, 2) ? IItemManager.REFRESH : IItemManager.DEFAULT, 
	           AuditablesHelper.getProperties(profile, handles.get(0).getItemType()), monitor), monitor);
        }
        // Relies on the item manager returning a list index-aligned with doResolve, nulls
        // included, so resolved.get(i) belongs to doResolve.get(i).
        List<T> result = new ArrayList<T>();
        synchronized (fNotFound) {
            for(int i=0;i<doResolve.size();i++) {
            	IAuditableHandle handle=doResolve.get(i);
                //Handles skipped because they are in fNotFound get a null, so that the result stays a list
                //parallel to the requested handles and the caller can correlate a null with the requested item.
            	while(!handles.get(result.size()).sameItemId(handle)) {
            		result.add(null);
            	}
            	
            	T auditable=resolved.get(i);
            	result.add(auditable);
                // A null from the fetch marks the id as not found, so later resolves skip it
                // without a server round trip.
                if (auditable == null)
                    fNotFound.add(handle.getItemId());
            }
        }
        //Extend result with nulls, to match length of original list, so that the caller can correlate
        //each requested item with its resolved result.
        while (result.size() < handles.size()) {
           	result.add(null);
        }
        // Each handle either yielded one entry in the loop or one trailing null, so the lengths
        // must agree.
        Assert.isTrue(result.size()==handles.size());
        return result;
    }
    
    /**
     * Same filtering and chunking as doResolveAuditables, but the item manager reports retrieved,
     * not-found and permission-denied items separately. Any denied item aborts the whole call, and
     * retrieved items are matched back to handles by item id.
     */
    private <T extends IAuditable> List<T> doResolveAuditablesPermissionAware(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, int flags, IProgressMonitor monitor)
    throws TeamRepositoryException {
    	if(handles.isEmpty()) return Collections.emptyList();
        // Sized to handles so the common case of nothing skipped does not grow the list.
        List<IAuditableHandle> doResolve = new ArrayList<IAuditableHandle>(handles.size());
        synchronized (fNotFound) {
            for(IAuditableHandle handle:handles) {
                if (!fNotFound.contains(handle.getItemId()))
                    doResolve.add(handle);
            }
        }
        List<T> resolved = null;
        List<IAuditableHandle> notFound = new ArrayList<IAuditableHandle>();
        if(doResolve.size() > MAX_FETCHED_ITEMS_PER_REQUEST) {
        	List<IAuditableHandle> itemHandlesChunk;
        	int itemHandleCount = doResolve.size();
        	resolved = new ArrayList<T>(itemHandleCount);
        	for (int i = 0; i < itemHandleCount; i += itemHandlesChunk.size()) {
				itemHandlesChunk = doResolve.subList(i, Math.min(i+MAX_FETCHED_ITEMS_PER_REQUEST, itemHandleCount));
		        IFetchResult fetchResult = fTeamRepository.itemManager().fetchPartialItemsPermissionAware(itemHandlesChunk, 
			        		isSet(flags, 2) ? IItemManager.REFRESH : IItemManager.DEFAULT, 
			                AuditablesHelper.getProperties(profile, handles.get(0).getItemType()), monitor);
		        // Thrown as soon as one chunk reports a denied item; items fetched by earlier
		        // chunks are discarded and their not-found ids are not recorded.
		        if(fetchResult.hasPermissionDeniedItems()) {
		        	throw new PermissionDeniedException(Messages.AuditableClient_MISSING_PERMISSION);
		        }
		        // The retrieved items are copied into a fresh ArrayList before
		        // updateFromItemManager, which clears their ids from fNotFound.
		        resolved.addAll(updateFromItemManager((List<T>)new ArrayList(fetchResult.getRetrievedItems()), monitor));
		        notFound.addAll(fetchResult.getNotFoundItems());
			}
        } else {
	        IFetchResult fetchResult = fTeamRepository.itemManager().fetchPartialItemsPermissionAware(doResolve, 
	         		isSet(flags, 2) ? IItemManager.REFRESH : IItemManager.DEFAULT, 
	              AuditablesHelper.getProperties(profile, handles.get(0).getItemType()), monitor);
	        if(fetchResult.hasPermissionDeniedItems()) {
	        	throw new PermissionDeniedException(Messages.AuditableClient_MISSING_PERMISSION);
	        }
	        resolved = updateFromItemManager((List<T>)new ArrayList(fetchResult.getRetrievedItems()), monitor);
	        notFound.addAll(fetchResult.getNotFoundItems());
        }
        // Items the server reports missing join fNotFound so the next resolve skips them.
        if(!notFound.isEmpty()) {
        	synchronized (fNotFound) {
        		for (IAuditableHandle handle : notFound) {
        			fNotFound.add(handle.getItemId());
        		}
			}
        }
        // With no item skipped or missing, the retrieved list already has one entry per handle and
        // is returned as is.
        if(resolved.size() == handles.size()) {
        	return resolved;
        }
        
        // Alignment assumes retrieved items keep the relative order of handles. Example: handles
        // [A,B,C], B not found, resolved [a,c]: a matches A, then c skips B with a null and
        // matches C, giving [a,null,c].
        List<T> result = new ArrayList<T>(handles.size());
        for(int i=0;i<resolved.size();i++) {
        	T auditable = resolved.get(i);
        	while(!handles.get(result.size()).sameItemId(auditable)) {
        		result.add(null);
        	}
        	result.add(auditable);
        }
        //Extend result with nulls, to match length of original list, so that the caller can correlate
        //each requested item with its resolved result.
        while (result.size() < handles.size()) {
           	result.add(null);
        }
        Assert.isTrue(result.size()==handles.size());
        return result;
	}

    @Override
	public <T extends IAuditable> T fetchCurrentAuditable(IAuditableHandle handle, ItemProfile<T> profile,
            IProgressMonitor monitor) throws TeamRepositoryException {
        // The cached copy is read first so there is a fallback when no newer state is returned.
        T cached = findCachedAuditable(handle, profile);
        T newer = internalFetchNewerAuditable(handle, profile, monitor);
        // A newer state is pushed through update, which applies it to the item manager and clears
        // its id from fNotFound.
        if (newer != null)
            return update(Collections.singletonList(newer), monitor).get(0);
        // With no newer state, a copy matching the profile must already be cached; if neither
        // exists, the assertion fails.
        Assert.isNotNull(cached);
        return cached;
    }

    /**
     * Batch form of the single-handle method below: one service call covers all handles with a
     * single property set that is the union of the profile's properties and those of every cached
     * copy. The returned items are cast and returned without passing through update or the cache.
     */
    public <T extends IAuditable> List<T> internalFetchNewerAuditable(
            List<? extends IAuditableHandle> handles, ItemProfile<T> profile,
            IProgressMonitor monitor) throws TeamRepositoryException {
        ArrayList<T> result = new ArrayList<T>(handles.size());
        // A HashSet, so properties contributed by several cached copies appear only once in the
        // request.
        final Collection<String> properties = new HashSet<String>(AuditablesHelper.getProperties(profile, profile.getItemType()));
        final IAuditableHandle[] params = new IAuditableHandle[handles.size()];
        // A ListIterator supplies the index, so params[index] lines up with the position of the
        // handle in the input.
        for(ListIterator<? extends IAuditableHandle> iter=handles.listIterator();iter.hasNext();) {
        	int index=iter.nextIndex();
        	final IAuditableHandle handle=iter.next();
            //include all properties used in a custompart's profile in the initial request so that
            //we don't need to re-request the item from the server
            IAuditable cached = findCachedAuditable(handle, profile);
	            // When no copy matches the requested profile, a profile that names no properties
	            // is used to find any cached copy of the item.
	            IAuditable anyCached = cached != null ? cached :
	                findCachedAuditable(handle, ItemProfile.createProfile(profile.getItemType(), new String[0]));
	            if (anyCached != null) {
	                // Adding the cached copy's properties keeps the returned state from being
	                // narrower than what the client already holds.
	                properties.addAll(ItemProfile.computeProfile(anyCached).getProperties());
	            }
	            final IAuditableHandle resolveHandle;
	            // A cached copy's state handle tells the service which state the client has, so
	            // only a different state needs to be sent back.
	            if (cached != null)
	                resolveHandle = (IAuditableHandle)cached.getStateHandle();
	            else
	                // nothing cached: request the item by a handle without state
	            	resolveHandle = createAuditableHandle(handle.getItemType(), handle.getItemId(), null);	
            	params[index]=resolveHandle;
        	}
        IAuditable[] auditables = fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<IAuditable[]>() {
            public IAuditable[] run(IProgressMonitor monitor)
                    throws TeamRepositoryException {
            	IWorkItemRepositoryService service = (IWorkItemRepositoryService) fContext.getServiceInterface(IWorkItemRepositoryService.class);
                // Unlike the single-handle form, the full property array is always passed.
                return service.fetchAnyNewer(params, properties.toArray(new String[properties.size()]));
            }

        }, monitor);
        for(IAuditable auditable : auditables) {
        	result.add((T)auditable);
        }
        return result;
    }
    
    /**
     * Builds the same property union and state handle as the batch form for one item, then calls
     * fetchNewer through a cancelable service call and returns its result uncached.
     */
    public <T extends IAuditable> T internalFetchNewerAuditable(IAuditableHandle handle, ItemProfile<T> profile,
            IProgressMonitor monitor) throws TeamRepositoryException {
        IAuditable cached = findCachedAuditable(handle, profile);
        final Collection<String> properties = new HashSet<String>(AuditablesHelper.getProperties(profile, handle.getItemType()));
        //include all properties used in a custompart's profile in the initial request so that
        //we don't need to re-request the item from the server
        IAuditable anyCached = cached != null ? cached :
            findCachedAuditable(handle, ItemProfile.createProfile(profile.getItemType(), new String[0]));
        if (anyCached != null) {
            properties.addAll(ItemProfile.computeProfile(anyCached).getProperties());
        }

        final IAuditableHandle resolveHandle;
        if (cached != null)
            resolveHandle = (IAuditableHandle)cached.getStateHandle();
        else
            // nothing cached: request the item by a handle without state
            resolveHandle = createAuditableHandle(handle.getItemType(), handle.getItemId(), null);

        IAuditable auditable = fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<IAuditable>() {
            public IAuditable run(IProgressMonitor monitor)
                    throws TeamRepositoryException {
            	IWorkItemRepositoryService service = (IWorkItemRepositoryService) fContext.getServiceInterface(IWorkItemRepositoryService.class);
            	String[] array = null;
            	// When the set covers every property of the type, null is sent instead of the
            	// array, so the request is not a partial-property one.
            	if ( !properties.containsAll( AuditablesHelper.allProperties( resolveHandle.getItemType() ) )  )
            	{
					array = properties.toArray(new String[properties.size()]);
            	}
                return service.fetchNewer(resolveHandle, array);
            }
        }, monitor);

        return (T) auditable;
    }


    @SuppressWarnings("unchecked")
    @Override
	public List fetchCurrentAuditables(List handles, ItemProfile profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // Checked before handles.get(0), which supplies the item type; the returned EMPTY_LIST is
        // immutable.
        if (handles.size() == 0)
            return Collections.EMPTY_LIST;
        IAuditableHandle handle = (IAuditableHandle)handles.get(0);
        Collection properties = AuditablesHelper.getProperties(profile, handle.getItemType());
        // REFRESH with no fNotFound filter, so every handle is fetched again; non-null results are
        // then removed from fNotFound by updateFromItemManager.
        List retrieved = fTeamRepository.itemManager().fetchPartialItems(handles, IItemManager.REFRESH, properties, monitor);
        return updateFromItemManager(retrieved, monitor);

    }

    public IItem fetchItem(UUID itemId, IProgressMonitor monitor) throws TeamRepositoryException {
        // The handle is always built with the work item type and no state, whatever item the id
        // belongs to.
        IItemHandle handle = IWorkItem.ITEM_TYPE.createItemHandle(itemId, null);
        return fTeamRepository.itemManager().fetchCompleteItem(handle, IItemManager.DEFAULT, monitor);
    }

    @Override
	public <T extends IAuditable> T findCachedAuditable(IAuditableHandle handle, ItemProfile<T> profile) {
    	// Only the item manager's shared copy counts; a copy that does not match the profile
    	// yields null, and a hit is also put in this client's cache.
    	IAuditable cache = (IAuditable)fTeamRepository.itemManager().getSharedItemIfKnown(handle);
        if (cache != null && profile.isMatched(cache)) {
            getCache().cache(cache);
            return (T) cache;
        }
        return null;
    }
    
    @SuppressWarnings("unchecked")
    @Override
	public List findCachedAuditables(List handles, ItemProfile profile) {
        // One entry per handle, in handle order.
        List auditables = new ArrayList(handles.size());
        for (Iterator iter = handles.iterator(); iter.hasNext();) {
            IAuditableHandle handle = (IAuditableHandle)iter.next();
            IAuditable auditable = findCachedAuditable(handle, profile);
            // A miss is a null in its place, so the result is parallel to handles.
            auditables.add(auditable);
        }
        return auditables;
    }

    @Override
	public <T extends IAuditable> List<T> findAllCachedAuditables(ItemProfile<T> profile) {
        // The known items are copied into a new list, so removing non-matching ones leaves the
        // item manager's collection untouched. Matches are not added to getCache().
        List cached = new ArrayList(fTeamRepository.itemManager().getKnownSharedItems(profile.getItemType()));
        for (Iterator iter = cached.iterator(); iter.hasNext();) {
            IAuditable auditable = (IAuditable)iter.next();
            if (!profile.isMatched(auditable))
                iter.remove();
        }
        return cached;
    }

    public <T extends IAuditable> T resolveAuditableByLocation(Location location, ItemProfile<T> profile, IProgressMonitor monitor)
        throws TeamRepositoryException {
        // No cache update here, unlike resolveAuditable.
        return (T)fTeamRepository.itemManager().fetchPartialItem(location, IItemManager.DEFAULT,
                AuditablesHelper.getProperties(profile, location.getItemType()), monitor);
    }

    @SuppressWarnings("unchecked")
    public <T extends IAuditable> List<T> findAuditables(ItemProfile<T> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // A non-null list from the cache is returned without any server call.
        List<T> cache = findAuditablesFromCache(profile);
        if (cache!=null)
            return cache;
        // Lists the handles of all items of the profile's type, then resolves them and caches the
        // whole set under this profile so the next call is served by findAuditablesFromCache.
        QueryIterator<IAuditableHandle> iter = WorkItemQueries.all(this, profile.getItemType());
        List<T> retrieved = resolveAuditables(iter.toList(monitor), profile, monitor);
        cache =  updateFromItemManager(retrieved, monitor);
        getCache().cacheAll(cache, profile);
        return cache;
    }

    public <T extends IAuditable> List<T> findAuditablesFromCache(ItemProfile<T> profile) {
        // Returns whatever getCache().getAll holds for the profile; findAuditables treats null as
        // nothing cached.
        return getCache().getAll(profile);
    }

    @Override
	public IContributorHandle getUser() {
        return fTeamRepository.loggedInContributor();
    }

    @SuppressWarnings("unchecked")
    public List<IProcessArea> getProcessAreas(IContributor user, IProjectAreaHandle projectAreaHandle, ItemProfile<IProcessArea> profile,
            IProgressMonitor monitor) throws TeamRepositoryException {
        IProcessItemService processClient = (IProcessItemService)getTeamRepository().getClientLibrary(IProcessItemService.class);
        // A null profile sends null properties to the process service.
        return processClient.findProcessAreas(user, projectAreaHandle, profile != null ? profile.getProperties() : null, monitor);
    }

    @Override
	public ITeamRepository getTeamRepository() {
        return fTeamRepository;
    }

    public IProcessArea findProcessAreaByURI(URI areaURI, ItemProfile profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IProcessClientService processClient = (IProcessClientService)getTeamRepository().getClientLibrary(IProcessClientService.class);
        // A null profile sends null properties to the process service.
        return processClient.findProcessArea(areaURI, profile != null ? profile.getProperties() : null, monitor);
    }

    public IProcessDefinition findProcessDefinition(String processId, ItemProfile profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IProcessItemService processClient = (IProcessItemService)getTeamRepository().getClientLibrary(IProcessItemService.class);
        // Properties are computed for IProcessDefinition regardless of the profile's own type.
        return processClient.findProcessDefinition(processId, AuditablesHelper.getProperties(profile, IProcessDefinition.ITEM_TYPE), monitor);
    }

    /**
     * projectArea must be non-null: resolveAuditable returns null for a null handle and the result
     * is dereferenced. A project area already initialized is left unchanged.
     */
    public void initializeProjectArea(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        IProcessItemService processClient = (IProcessItemService)getTeamRepository().getClientLibrary(IProcessItemService.class);
        IProjectArea item = resolveAuditable(projectArea, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), monitor );
        if (!item.isInitialized())
            processClient.initialize(item, monitor);
    }


    @Override
	public IAuditableCommonProcess getProcess(IProcessAreaHandle processArea, IProgressMonitor monitor) throws TeamRepositoryException {
        IProcessInternalClientService processClient = (IProcessInternalClientService)getTeamRepository().getClientLibrary(IProcessInternalClientService.class);
        // The area is resolved with a full profile before the process service builds its client
        // process, which is then wrapped for this client.
        IProcessArea area = resolveAuditable(processArea, ItemProfile.createFullProfile(processArea.getItemType()), monitor);
        IClientProcess clientProcess = processClient.getClientProcess(area, monitor);
        return new AuditableClientProcess(this, clientProcess, processClient);
    }

    public IOperationReport execute(ProcessRunnable runnable, String name, IProgressMonitor monitor) throws TeamRepositoryException {
        // Runs the runnable through the process client service under the given operation name and
        // returns its report.
        IProcessClientService processClient = (IProcessClientService)getTeamRepository().getClientLibrary(IProcessClientService.class);
        return processClient.execute(runnable, name, monitor);
    }

    @Override
	public Object getOrigin() {
        // The team repository is the origin of all items handled here.
        return fTeamRepository;
    }

	public <T> T getPeer(Class<T> peerInterface) {
        // Looks up the common library of the given interface on this repository.
        return Utils.getCommonLibrary(fTeamRepository, peerInterface);
    }

    @Override
	public String getRepositoryURI() {
        return fTeamRepository.getRepositoryURI();
    }

    /**
     * Falls back to the repository URI when no public root is set and makes sure the result ends
     * in one slash: a root ending in "ccm" gets a slash appended, one already ending in "/" is
     * returned as is. An empty root would fail at charAt.
     */
    public String getPublicRepositoryURI() {
        String publicUriRoot = fTeamRepository.publicUriRoot();
        if (publicUriRoot == null)
            publicUriRoot = getRepositoryURI();
        return publicUriRoot.charAt(publicUriRoot.length()-1) == '/' ? publicUriRoot :
            publicUriRoot + '/';
    }

    /**
     * For locally changed items: clears their ids from fNotFound, applies them to the item
     * manager, then passes the shared copies on to the common cache update.
     */
    @SuppressWarnings("unchecked")
    @Override
	public <T extends IAuditable> List<T> update(List<T> auditables, IProgressMonitor monitor)
            throws TeamRepositoryException {
        synchronized (fNotFound) {
            for (IAuditable auditable : auditables) {
                if (auditable != null)
                    fNotFound.remove(auditable.getItemId());
            }
        }
        List<T> shared = updateItemManager(auditables, monitor);
        return super.update(shared, monitor);
    }


    /**
     * For items that came from the item manager, so they are not applied again; only fNotFound and
     * the common cache are updated.
     */
    public <T extends IAuditable> List<T> updateFromItemManager(List<T> auditables, IProgressMonitor monitor)
            throws TeamRepositoryException {
        synchronized (fNotFound) {
            for (IAuditable auditable : auditables) {
                if (auditable != null)
                    fNotFound.remove(auditable.getItemId());
            }
        }
        return super.update(auditables, monitor);
    }


    private <T extends IAuditable> List<T> updateItemManager(
			List<T> auditables, IProgressMonitor monitor)
			throws TeamRepositoryException {
		//Apply each auditable to the item manager; nulls are kept in place so that the list stays
		//parallel to the original set of auditables.
		List<T> sharedItems=new ArrayList<T>();
		// Items are applied one at a time so a null from applyItemUpdates is tied to one input
		// index.
		for (T auditable:auditables) {
			if(auditable != null) {
				sharedItems.add((T) fTeamRepository.itemManager().applyItemUpdates(Collections.singletonList(auditable)).get(0));
			} else {
				sharedItems.add(null);
			}
		}
		// Second pass replaces each null that came from a non-null input with a fetched copy, so
		// callers get no null for an item they supplied.
		for(int i=0;i<sharedItems.size();i++) {
			IAuditable sharedItem=sharedItems.get(i);
			if (sharedItem == null && auditables.get(i) != null) {
				T auditable=auditables.get(i);
                // ensure we don't apply a non-matching state update to the item manager so that
                // we always receive the complete state of a submitted item
                T cached = (T)fTeamRepository.itemManager().getSharedItemIfKnown(auditable);
                // If the item manager already holds this exact state, a DEFAULT resolve is enough;
                // otherwise a REFRESH fetch gets the current state.
                if (cached != null && auditable.sameStateId(cached))
                    sharedItems.set(i, resolveAuditable(auditable, ItemProfile.computeProfile(auditable), monitor));
                else
                    //Replace the null with a newly fetched object
                    sharedItems.set(i, internalFetchCurrentAuditable(auditable, ItemProfile.computeProfile(auditable), monitor));
			}
		}
		return sharedItems;
	}
    
    public <T extends IAuditable> T internalFetchCurrentAuditable(IAuditableHandle handle, ItemProfile<T> profile,
            IProgressMonitor monitor) throws TeamRepositoryException {
        // Properties are taken for the handle's own item type rather than the profile's.
        Collection<String> properties = AuditablesHelper.getProperties(profile, handle.getItemType());
    	// REFRESH makes the item manager fetch the current state instead of accepting a known copy,
    	// and the result is cached.
    	T current = (T)fTeamRepository.itemManager().fetchPartialItem(handle, IItemManager.REFRESH, properties, monitor);
        getCache().cache(current);
        return current;
    }

    public void retrieveContent(IContent content, OutputStream outStream, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // Streams the stored content into outStream through the repository's content manager.
        fTeamRepository.contentManager().retrieveContent(content, outStream, monitor);
    }

    public IContent storeContent(String contentType, String characterEncoding, InputStream inStream,
            long length, IProgressMonitor monitor) throws TeamRepositoryException {
        // Content is stored with LINE_DELIMITER_NONE, so no line delimiter conversion is
        // requested.
        return fTeamRepository.contentManager().storeContent(contentType, characterEncoding,
                LineDelimiter.LINE_DELIMITER_NONE, inStream, null, monitor);
    }
    @Override
    public IDevelopmentLine getDevelopmentLine(ITeamAreaHandle teamArea, IProgressMonitor monitor)
        throws TeamRepositoryException {
        // The null monitor is replaced before use, since it is passed on to both calls below.
        if (monitor == null)
            monitor = new NullProgressMonitor();
        // The team area is resolved with a full profile before the development line is looked up.
        ITeamArea area = resolveAuditable(teamArea, ItemProfile.createFullProfile(ITeamArea.ITEM_TYPE),monitor );
        IProcessItemService processItemService = (IProcessItemService)getTeamRepository().getClientLibrary(IProcessItemService.class);
        return processItemService.getDevelopmentLine(area, monitor);
    }

    public List<IIteration> findCurrentIterations(IDevelopmentLineHandle developmentLine, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IProcessItemService processService = (IProcessItemService)fTeamRepository.getClientLibrary(IProcessItemService.class);
        // The service array is wrapped as a fixed-size list.
        return Arrays.asList(processService.getCurrentIterations(developmentLine, monitor));
    }

    public IProcessItem saveProcessItem(IProcessItem processItem, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // On StaleDataException the current state is fetched first, so the cache holds the
        // server's state, and the exception is then rethrown to the caller.
        try {
            IProcessItemService processService = (IProcessItemService)fTeamRepository.getClientLibrary(IProcessItemService.class);
            return processService.save(processItem, monitor);
        } catch (StaleDataException x) {
            //refresh item
            fetchCurrentAuditable(processItem, ItemProfile.computeProfile(processItem), monitor);
            throw x;
        }
    }

    @SuppressWarnings("unchecked")
    public List<IProcessItem> saveProcessItems(List<IProcessItem> processItems, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IProcessItemService processService = (IProcessItemService)fTeamRepository.getClientLibrary(IProcessItemService.class);
        // Saves all items in one service call; unlike saveProcessItem, a stale item is not
        // refreshed here.
        return Arrays.asList(processService.save(processItems.toArray(new IProcessItem[processItems.size()]), monitor));
    }

    public List<ULocale> getUserLocales() {
        // Only the JVM's default ICU locale is returned, as a single-element immutable list.
        return Collections.singletonList(ULocale.getDefault());
    }

	public List<Enumeration> resolvePersistedEnumerations(IProjectAreaHandle projectArea, IProgressMonitor monitor)
    		throws TeamRepositoryException {
    	IEnumerationClient enumerationClient = (IEnumerationClient) fTeamRepository.getClientLibrary(IEnumerationClient.class);
    	// Enumerations are resolved through the enumeration client library and returned as a
    	// fixed-size list.
    	Enumeration[] enumerations = enumerationClient.resolveEnumerations(projectArea, monitor);
    	return Arrays.asList(enumerations);
    }

    public IAccessGroup[] getAccessGroups(String nameFilter, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException {
		IAccessGroupClientService accessGroupService = (IAccessGroupClientService) fTeamRepository.getClientLibrary(IAccessGroupClientService.class);
		// Name filtering and the result limit are left to the access group service.
		return accessGroupService.getAccessGroups(nameFilter, maxResults, monitor);
    }

    public IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId, IProgressMonitor monitor)
            throws TeamRepositoryException
    {
		// Looks up the access group of the given group context id through the same service.
		IAccessGroupClientService accessGroupService = (IAccessGroupClientService) fTeamRepository.getClientLibrary(IAccessGroupClientService.class);
		return accessGroupService.getAccessGroupForGroupContextId(groupContextId, monitor);
    }

}
