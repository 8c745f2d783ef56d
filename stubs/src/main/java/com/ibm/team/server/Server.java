// Stand-in for the team server: one in-memory instance per repository URI; copies what it receives and what it returns.
package com.ibm.team.server;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.RepositoryPackage;

public final class Server {
    private static final Map<String, Server> fgServers = new HashMap<String, Server>();

    private final Map<UUID, List<EObject>> fStates = new LinkedHashMap<UUID, List<EObject>>();
    private final Set<UUID> fDeleted = new HashSet<UUID>();
    private final Map<UUID, byte[]> fContents = new HashMap<UUID, byte[]>();
    private final Map<UUID, DataElement> fProcessConfigurations = new HashMap<UUID, DataElement>();
    private final Map<Class<?>, Object> fServices = new HashMap<Class<?>, Object>();
    private final List<DataElement> fExportDescriptors = new ArrayList<DataElement>();
    private int fNextWorkItemNumber = 1;
    private int fNextAttachmentNumber = 1;
    private IContributorHandle fAdministrator;
    private IContributorHandle fCurrentUser;

    private Server() {
    }

    /**
     * A server made here is loaded afresh from data.xml and held only in memory, so its items,
     * contents and numbers are lost on shutdownAll or when the JVM ends, unlike a real repository,
     * which keeps its data in a database.
     */
    public static Server get(String repositoryUri) {
        String uri = normalize(repositoryUri);
        synchronized (fgServers) {
            Server server = fgServers.get(uri);
            if (server == null) {
                server = new Server();
                InputStream in = Server.class.getResourceAsStream("data.xml"); //$NON-NLS-1$
                if (in == null) {
                    throw new IllegalStateException("com/ibm/team/server/data.xml not on the class path"); //$NON-NLS-1$
                }
                DataFile.load(server, in);
                fgServers.put(uri, server);
            }
            return server;
        }
    }

    public static void shutdownAll() {
        synchronized (fgServers) {
            fgServers.clear();
        }
    }

    public static String normalize(String repositoryUri) {
        String uri = repositoryUri.trim();
        return uri.endsWith("/") ? uri : uri + "/"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    // --- items

    public synchronized IItem fetchCurrent(UUID itemId, Collection<String> properties) {
        List<EObject> states = fDeleted.contains(itemId) ? null : fStates.get(itemId);
        return states == null ? null : answer(states.get(states.size() - 1), properties);
    }

    public synchronized IItem fetchState(UUID itemId, UUID stateId, Collection<String> properties) {
        List<EObject> states = fDeleted.contains(itemId) ? null : fStates.get(itemId);
        if (states != null) {
            for (EObject state : states) {
                if (((IItem) state).getStateId().equals(stateId)) {
                    return answer(state, properties);
                }
            }
        }
        return null;
    }

    public synchronized List<IItem> fetchAll(IItemType type, Collection<String> properties) {
        List<IItem> result = new ArrayList<IItem>();
        for (Map.Entry<UUID, List<EObject>> entry : fStates.entrySet()) {
            EObject current = entry.getValue().get(entry.getValue().size() - 1);
            if (!fDeleted.contains(entry.getKey()) && ((IItem) current).getItemType().equals(type)) {
                result.add(answer(current, properties));
            }
        }
        return result;
    }

    /** The position of a state in the item's history (0 = first), -1 if the server does not have it. */
    public synchronized int stateIndex(UUID itemId, UUID stateId) {
        List<EObject> states = fDeleted.contains(itemId) ? null : fStates.get(itemId);
        for (int i = 0; states != null && i < states.size(); i++) {
            if (((IItem) states.get(i)).getStateId().equals(stateId)) {
                return i;
            }
        }
        return -1;
    }

    /** Stores a new state of the item (modified by the logged-in user) and answers it. */
    public synchronized IItem save(IItem item) throws TeamRepositoryException {
        return save(item, fCurrentUser != null ? fCurrentUser : fAdministrator);
    }

    synchronized IItem save(IItem item, IContributorHandle modifiedBy) throws TeamRepositoryException {
        UUID itemId = item.getItemId();
        if (fDeleted.contains(itemId)) {
            throw new ItemNotFoundException("The item was deleted: " + itemId); //$NON-NLS-1$
        }
        List<EObject> states = fStates.get(itemId);
        UUID basis = item instanceof Auditable && ((Auditable) item).getWorkingCopyPredecessor() != null
                ? ((Auditable) item).getWorkingCopyPredecessor() : item.getStateId();
        UUID current = states == null ? null : ((IItem) states.get(states.size() - 1)).getStateId();
        if (states == null && basis != null) {
            throw new ItemNotFoundException("The server does not have the item " + itemId); //$NON-NLS-1$
        }
        if (states != null && !current.equals(basis)) {
            throw new StaleDataException("The item " + itemId + " was changed by someone else; the saved state is based on " //$NON-NLS-1$ //$NON-NLS-2$
                    + basis + ", the current state is " + current); //$NON-NLS-1$
        }
        EObject state = copy((EObject) item);
        set(state, "stateId", UUID.generate()); //$NON-NLS-1$
        unset(state, "origin"); //$NON-NLS-1$
        set(state, "workingCopy", Boolean.FALSE); //$NON-NLS-1$
        unset(state, "workingCopyPredecessor"); //$NON-NLS-1$
        set(state, "predecessor", current); //$NON-NLS-1$
        set(state, "modified", new Timestamp(System.currentTimeMillis())); //$NON-NLS-1$
        set(state, "modifiedBy", modifiedBy == null ? null : itemHandle(modifiedBy)); //$NON-NLS-1$
        markAllSet(state, states == null ? state : copy(states.get(states.size() - 1)));
        if (states == null) {
            fStates.put(itemId, states = new ArrayList<EObject>());
        }
        states.add(state);
        return answer(state, null);
    }

    public synchronized void delete(UUID itemId) throws ItemNotFoundException {
        if (!fStates.containsKey(itemId) || !fDeleted.add(itemId)) {
            throw new ItemNotFoundException("The server does not have the item " + itemId); //$NON-NLS-1$
        }
    }

    // --- users

    /** Signs the user in; a user id the server does not know becomes a new contributor. */
    public synchronized IContributor login(String userId) throws TeamRepositoryException {
        // No password or other credential is checked, so any user id signs in, unlike a real
        // repository, which authenticates the user before the login succeeds.
        IContributor contributor = findContributor(userId);
        if (contributor == null) {
            IItem created = IContributor.ITEM_TYPE.createItem();
            set((EObject) created, "userId", userId); //$NON-NLS-1$
            set((EObject) created, "name", userId); //$NON-NLS-1$
            contributor = (IContributor) save(created, (IContributorHandle) itemHandle(created));
        }
        fCurrentUser = (IContributorHandle) itemHandle(contributor);
        return contributor;
    }

    public synchronized IContributor findContributor(String userId) {
        for (IItem item : fetchAll(IContributor.ITEM_TYPE, null)) {
            if (userId.equals(((EObject) item).eGet(((EObject) item).eClass().getEStructuralFeature("userId")))) { //$NON-NLS-1$
                return (IContributor) item;
            }
        }
        return null;
    }

    /** The logged-in user (the administrator before anyone logged in). */
    synchronized IContributorHandle currentUser() {
        return fCurrentUser != null ? fCurrentUser : fAdministrator;
    }

    /** Whether the logged-in user may read the item (by its access context, see ProcessService); true for items the server does not have. */
    public synchronized boolean canRead(UUID itemId) {
        List<EObject> states = fStates.get(itemId);
        return states == null || ((ProcessService) getService(IProcessService.class)).canRead(((IItem) states.get(states.size() - 1)).getContextId(), currentUser());
    }

    void setAdministrator(IContributorHandle administrator) {
        fAdministrator = administrator;
    }

    // --- contents, numbers, process configurations

    public synchronized UUID storeContent(byte[] bytes) {
        UUID id = UUID.generate();
        fContents.put(id, bytes.clone());
        return id;
    }

    public synchronized byte[] retrieveContent(UUID contentId) {
        byte[] bytes = fContents.get(contentId);
        return bytes == null ? null : bytes.clone();
    }

    public synchronized int nextWorkItemNumber() {
        return fNextWorkItemNumber++;
    }

    public synchronized int nextAttachmentNumber() {
        return fNextAttachmentNumber++;
    }

    /** The {@code <configuration>} element of a project area in data.xml, or null. */
    public synchronized DataElement getProcessConfiguration(UUID projectAreaId) {
        return fProcessConfigurations.get(projectAreaId);
    }

    synchronized void setProcessConfiguration(UUID projectAreaId, DataElement configuration) {
        fProcessConfigurations.put(projectAreaId, configuration);
    }

    /** The {@code <exportDescriptor>} elements of data.xml: the export formats offered for query results. */
    public synchronized List<DataElement> getExportDescriptors() {
        return new ArrayList<DataElement>(fExportDescriptors);
    }

    synchronized void addExportDescriptor(DataElement exportDescriptor) {
        fExportDescriptors.add(exportDescriptor);
    }

    // --- services

    /**
     * The server's service for an interface: class com.ibm.team.server.NAME for interface INAME, made with
     * its (Server) constructor; for an interface it has no service for, a proxy that throws on every call.
     */
    public Object getService(Class<?> serviceInterface) {
        synchronized (fServices) {
            Object service = fServices.get(serviceInterface);
            if (service == null) {
                service = createService(serviceInterface);
                fServices.put(serviceInterface, service);
            }
            return service;
        }
    }

    private Object createService(final Class<?> serviceInterface) {
        String name = Server.class.getPackage().getName() + "." + serviceInterface.getSimpleName().substring(1); //$NON-NLS-1$
        try {
            Class<?> serviceClass = Class.forName(name);
            if (serviceInterface.isAssignableFrom(serviceClass)) {
                return serviceClass.getConstructor(Server.class).newInstance(this);
            }
        } catch (ClassNotFoundException e) {
            // no such service
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the service " + name, e); //$NON-NLS-1$
        }
        return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                    case "equals": //$NON-NLS-1$
                        return proxy == args[0];
                    case "hashCode": //$NON-NLS-1$
                        return System.identityHashCode(proxy);
                    default:
                        return "stand-in " + serviceInterface.getName(); //$NON-NLS-1$
                    }
                }
                throw new UnsupportedOperationException("The server offers no " + serviceInterface.getName()); //$NON-NLS-1$
            }
        });
    }

    // --- copying

    private IItem answer(EObject state, Collection<String> properties) {
        EObject copy = copy(state);
        if (properties != null) {
            for (EStructuralFeature feature : copy.eClass().getEAllStructuralFeatures()) {
                if (!isHandleFeature(feature) && !feature.isDerived() && !properties.contains(feature.getName())) {
                    copy.eUnset(feature);
                }
            }
        }
        return (IItem) copy;
    }

    /** A deep copy that shares no object with the source: item handles it refers to are copied as plain handles. */
    public static EObject copy(EObject source) {
        EObject copy = EcoreUtil.copy(source);
        List<EObject> tree = new ArrayList<EObject>();
        tree.add(copy);
        copy.eAllContents().forEachRemaining(tree::add);
        for (EObject o : tree) {
            for (EStructuralFeature feature : o.eClass().getEAllStructuralFeatures()) {
                if (feature.isDerived() || !o.eIsSet(feature) || isContainment(feature)) {
                    continue;
                }
                if (feature.isMany()) {
                    @SuppressWarnings("unchecked")
                    List<Object> values = (List<Object>) o.eGet(feature);
                    for (int i = 0; i < values.size(); i++) {
                        Object value = values.get(i);
                        if (isOutsideHandle(value, copy)) {
                            values.set(i, handle((IItemHandle) value));
                        }
                    }
                } else if (isOutsideHandle(o.eGet(feature), copy)) {
                    o.eSet(feature, handle((IItemHandle) o.eGet(feature)));
                }
            }
        }
        return copy;
    }

    private static boolean isContainment(EStructuralFeature feature) {
        return feature instanceof org.eclipse.emf.ecore.EReference && (((org.eclipse.emf.ecore.EReference) feature).isContainment()
                || ((org.eclipse.emf.ecore.EReference) feature).isContainer());
    }

    private static boolean isOutsideHandle(Object value, EObject root) {
        return value instanceof IItemHandle && value instanceof EObject && !EcoreUtil.isAncestor(root, (EObject) value);
    }

    static IItemHandle handle(IItemHandle item) {
        return item.getItemType().createItemHandle(item.getItemId(), item.getStateId());
    }

    static IItemHandle itemHandle(IItemHandle item) {
        return item.getItemType().createItemHandle(item.getItemId(), null);
    }

    static boolean isHandleFeature(EStructuralFeature feature) {
        return feature.getEContainingClass() == RepositoryPackage.eINSTANCE.getItemHandle();
    }

    /**
     * Marks every property of a stored state as loaded (unsettable features: set means loaded, null included);
     * what the saved item did not load keeps the value of the current state.
     */
    private static void markAllSet(EObject state, EObject current) {
        for (EStructuralFeature feature : state.eClass().getEAllStructuralFeatures()) {
            if (!isHandleFeature(feature) && !feature.isDerived() && feature.isChangeable() && !state.eIsSet(feature)) {
                state.eSet(feature, feature.isMany() ? new ArrayList<Object>((List<?>) current.eGet(feature)) : current.eGet(feature));
            }
        }
    }

    static void set(EObject object, String featureName, Object value) {
        EStructuralFeature feature = object.eClass().getEStructuralFeature(featureName);
        if (feature != null) {
            object.eSet(feature, value);
        }
    }

    private static void unset(EObject object, String featureName) {
        EStructuralFeature feature = object.eClass().getEStructuralFeature(featureName);
        if (feature != null) {
            object.eUnset(feature);
        }
    }
}
