// Stand-in for the repository client layer: fetches items from the server, keeps one shared item per item id (updated in place).
package com.ibm.team.repository.client.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.server.Server;

public class ItemManager implements IItemManager {
    private final TeamRepository fRepository;
    private final Map<UUID, IItem> fShared = new HashMap<UUID, IItem>();
    private final Map<ISharedItemChangeListener, Set<IItemType>> fListeners = new LinkedHashMap<ISharedItemChangeListener, Set<IItemType>>();

    public ItemManager(TeamRepository repository) {
        fRepository = repository;
    }

    // --- fetching current states (through the shared items)

    public IItem fetchPartialItem(IItemHandle handle, int flags, Collection<String> properties, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IItem item = (IItem) fetchPartialItems(Collections.singletonList(handle), flags, properties, monitor).get(0);
        if (item == null) {
            throw new ItemNotFoundException(fRepository, "The item " + handle.getItemId() + " was not found"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return item;
    }

    public IItem fetchPartialItem(Location location, int flags, Collection<String> properties, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IItemType type = location.getItemType();
        if (type == null) {
            throw new IllegalArgumentException("Not an item location: " + location); //$NON-NLS-1$
        }
        return fetchPartialItem(type.createItemHandle(location.getItemId(), null), flags, properties, monitor);
    }

    public IItem fetchCompleteItem(IItemHandle handle, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        return fetchPartialItem(handle, flags, null, monitor);
    }

    public List fetchPartialItems(List handles, int flags, Collection<String> properties, IProgressMonitor monitor)
            throws TeamRepositoryException {
        begin(monitor);
        Server server = fRepository.server();
        for (Object handle : handles) {
            if (!server.canRead(((IItemHandle) handle).getItemId())) {
                throw new PermissionDeniedException(fRepository, "You may not read the item " + ((IItemHandle) handle).getItemId()); //$NON-NLS-1$
            }
        }
        List<IItem> result = new ArrayList<IItem>(handles.size());
        List<ISharedItemChangeEvent> events = new ArrayList<ISharedItemChangeEvent>();
        synchronized (fShared) {
            for (Object o : handles) {
                IItemHandle handle = (IItemHandle) o;
                IItem shared = fShared.get(handle.getItemId());
                // Only the REFRESH bit of flags is looked at in this stub; any other bits in flags
                // have no effect.
                if ((flags & REFRESH) == 0 && shared != null && isLoaded(shared, properties)) {
                    result.add(shared);
                    continue;
                }
                IItem fetched = server.fetchCurrent(handle.getItemId(), properties);
                if (fetched == null) {
                    if (shared != null) {
                        fShared.remove(handle.getItemId());
                        events.add(new SharedItemChangeEvent(shared, snapshot(shared), null));
                    }
                    result.add(null);
                } else {
                    result.add(update(fetched, events));
                }
            }
        }
        fire(events);
        return result;
    }

    public IFetchResult fetchPartialItemsPermissionAware(List handles, int flags, Collection<String> properties,
            IProgressMonitor monitor) throws TeamRepositoryException {
        FetchResult result = new FetchResult();
        List<Object> readable = new ArrayList<Object>();
        for (Object handle : handles) {
            if (fRepository.server().canRead(((IItemHandle) handle).getItemId())) {
                readable.add(handle);
            } else {
                result.permissionDenied((IItemHandle) handle);
            }
        }
        List items = fetchPartialItems(readable, flags, properties, monitor);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null) {
                result.retrieved((IItem) items.get(i));
            } else {
                result.notFound((IItemHandle) readable.get(i));
            }
        }
        return result;
    }

    // --- fetching exact states (not shared)

    public IItem fetchPartialState(IItemHandle stateHandle, Collection<String> properties, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return (IItem) fetchPartialStates(Collections.singletonList(stateHandle), properties, monitor).get(0);
    }

    public List fetchPartialStates(List stateHandles, Collection<String> properties, IProgressMonitor monitor)
            throws TeamRepositoryException {
        begin(monitor);
        List<IItem> result = new ArrayList<IItem>(stateHandles.size());
        for (Object o : stateHandles) {
            IItemHandle handle = (IItemHandle) o;
            IItem state = handle.getStateId() == null ? null : fRepository.server().fetchState(handle.getItemId(), handle.getStateId(), properties);
            if (state == null) {
                throw new ItemNotFoundException(fRepository, "The state " + handle.getStateId() + " of item " + handle.getItemId() //$NON-NLS-1$ //$NON-NLS-2$
                        + " was not found"); //$NON-NLS-1$
            }
            result.add(forClient(state));
        }
        return result;
    }

    public IItem fetchCompleteState(IItemHandle stateHandle, IProgressMonitor monitor) throws TeamRepositoryException {
        return fetchPartialState(stateHandle, null, monitor);
    }

    // --- the shared items

    public IItem getSharedItemIfKnown(IItemHandle handle) {
        if (handle == null || handle.getItemId() == null) {
            return null;
        }
        synchronized (fShared) {
            return fShared.get(handle.getItemId());
        }
    }

    public Collection<IItem> getKnownSharedItems(IItemType itemType) {
        List<IItem> result = new ArrayList<IItem>();
        synchronized (fShared) {
            for (IItem item : fShared.values()) {
                if (item.getItemType().equals(itemType)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** Answers the shared item for each given state, or null where the state is older than the known one. */
    public List applyItemUpdates(List items) {
        List<IItem> result = new ArrayList<IItem>(items.size());
        List<ISharedItemChangeEvent> events = new ArrayList<ISharedItemChangeEvent>();
        Server server = fRepository.server();
        synchronized (fShared) {
            for (Object o : items) {
                IItem item = (IItem) o;
                IItem shared = item == null ? null : fShared.get(item.getItemId());
                if (item == null || item.getStateId() == null
                        || (shared != null && server.stateIndex(item.getItemId(), item.getStateId()) < server.stateIndex(item.getItemId(), shared.getStateId()))) {
                    result.add(null);
                } else {
                    result.add(update((IItem) Server.copy((EObject) item), events));
                }
            }
        }
        fire(events);
        return result;
    }

    public void applyItemDeletes(List handles) {
        List<ISharedItemChangeEvent> events = new ArrayList<ISharedItemChangeEvent>();
        synchronized (fShared) {
            for (Object o : handles) {
                IItem shared = fShared.remove(((IItemHandle) o).getItemId());
                if (shared != null) {
                    events.add(new SharedItemChangeEvent(shared, snapshot(shared), null));
                }
            }
        }
        fire(events);
    }

    /** Makes a fetched state (a copy of its own) the shared item or merges it into the shared item; records the change. */
    private IItem update(IItem state, List<ISharedItemChangeEvent> events) {
        forClient(state);
        IItem shared = fShared.get(state.getItemId());
        if (shared == null) {
            fShared.put(state.getItemId(), state);
            events.add(new SharedItemChangeEvent(state, null, snapshot(state)));
            return state;
        }
        EObject target = (EObject) shared;
        EObject source = (EObject) state;
        if (shared.sameStateId(state)) {
            for (EStructuralFeature feature : target.eClass().getEAllStructuralFeatures()) {
                if (!feature.isDerived() && !target.eIsSet(feature) && source.eIsSet(feature)) {
                    target.eSet(feature, value(source, feature));
                }
            }
            return shared;
        }
        IItem before = snapshot(shared);
        for (EStructuralFeature feature : target.eClass().getEAllStructuralFeatures()) {
            if (feature.isDerived()) {
                continue;
            }
            if (source.eIsSet(feature)) {
                target.eSet(feature, value(source, feature));
            } else {
                target.eUnset(feature);
            }
        }
        events.add(new SharedItemChangeEvent(shared, before, snapshot(shared)));
        return shared;
    }

    private static Object value(EObject source, EStructuralFeature feature) {
        Object value = source.eGet(feature);
        return feature.isMany() ? new ArrayList<Object>((List<?>) value) : value;
    }

    private static boolean isLoaded(IItem item, Collection<String> properties) {
        EObject object = (EObject) item;
        if (properties == null) {
            for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
                if (!feature.isDerived() && !object.eIsSet(feature) && !isHandleFeature(feature)) {
                    return false;
                }
            }
            return true;
        }
        for (String property : properties) {
            EStructuralFeature feature = object.eClass().getEStructuralFeature(property);
            if (feature != null && !object.eIsSet(feature)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHandleFeature(EStructuralFeature feature) {
        return feature.getEContainingClass() == com.ibm.team.repository.common.model.RepositoryPackage.eINSTANCE.getItemHandle();
    }

    /** Items given to clients come from this repository (they and the handles in them) and are immutable. */
    IItem forClient(IItem item) {
        EObject root = (EObject) item;
        List<EObject> tree = new ArrayList<EObject>();
        tree.add(root);
        root.eAllContents().forEachRemaining(tree::add);
        for (EObject o : tree) {
            if (o instanceof ItemHandle) {
                ((ItemHandle) o).setOrigin(fRepository);
            }
            for (EStructuralFeature feature : o.eClass().getEAllStructuralFeatures()) {
                if (feature.isDerived() || !o.eIsSet(feature)) {
                    continue;
                }
                Object value = o.eGet(feature);
                for (Object v : feature.isMany() ? (List<?>) value : Collections.singletonList(value)) {
                    if (v instanceof ItemHandle && ((ItemHandle) v).getOrigin() == null) {
                        ((ItemHandle) v).setOrigin(fRepository);
                    }
                }
            }
        }
        item.protect();
        return item;
    }

    private IItem snapshot(IItem shared) {
        return forClient((IItem) Server.copy((EObject) shared));
    }

    /**
     * In this stub the monitor is only checked for cancellation, once at the start of a fetch.
     * Nothing else is done with it, and no progress is reported.
     */
    private void begin(IProgressMonitor monitor) throws TeamRepositoryException {
        if (monitor != null && monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        fRepository.checkLoggedIn();
    }

    // --- listeners

    public void addItemChangeListener(IItemType itemType, ISharedItemChangeListener listener) {
        synchronized (fListeners) {
            Set<IItemType> types = fListeners.get(listener);
            if (types == null) {
                fListeners.put(listener, types = new LinkedHashSet<IItemType>());
            }
            types.add(itemType);
        }
    }

    public void removeItemChangeListener(IItemType itemType, ISharedItemChangeListener listener) {
        synchronized (fListeners) {
            Set<IItemType> types = fListeners.get(listener);
            if (types != null && types.remove(itemType) && types.isEmpty()) {
                fListeners.remove(listener);
            }
        }
    }

    public void purgeItemChangeListener(ISharedItemChangeListener listener) {
        synchronized (fListeners) {
            fListeners.remove(listener);
        }
    }

    private void fire(List<ISharedItemChangeEvent> events) {
        if (events.isEmpty()) {
            return;
        }
        Map<ISharedItemChangeListener, Set<IItemType>> listeners;
        synchronized (fListeners) {
            listeners = new LinkedHashMap<ISharedItemChangeListener, Set<IItemType>>();
            for (Map.Entry<ISharedItemChangeListener, Set<IItemType>> entry : fListeners.entrySet()) {
                listeners.put(entry.getKey(), new LinkedHashSet<IItemType>(entry.getValue()));
            }
        }
        for (Map.Entry<ISharedItemChangeListener, Set<IItemType>> entry : listeners.entrySet()) {
            final ISharedItemChangeListener listener = entry.getKey();
            final List<ISharedItemChangeEvent> matching = new ArrayList<ISharedItemChangeEvent>();
            for (ISharedItemChangeEvent event : events) {
                if (entry.getValue().contains(event.getSharedItem().getItemType())) {
                    matching.add(event);
                }
            }
            if (!matching.isEmpty()) {
                SafeRunner.run(new ISafeRunnable() {
                    public void run() {
                        listener.itemsChanged(matching);
                    }

                    public void handleException(Throwable exception) {
                        // logged by SafeRunner
                    }
                });
            }
        }
    }
}
