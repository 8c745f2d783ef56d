// Stand-in for the repository client layer: a team repository on the in-process server; also the client library context.
package com.ibm.team.repository.client.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.server.Server;

public class TeamRepository extends EventSource implements ITeamRepository, IClientLibraryContext {
    private static final String PROPERTY_STATE = "state"; //$NON-NLS-1$
    private static final String PROPERTY_ERROR_STATE = "error_state"; //$NON-NLS-1$
    private static final int STATE_NOT_LOGGED_IN = 0;
    private static final int STATE_LOGGED_IN = 1;
    private static final int STATE_LOGGING_IN = 2;
    private static final int STATE_LOGGED_OUT = 3;
    private static final int ERROR_STATE_NONE = 0;
    private static final int ERROR_STATE_LOGIN_FAILED = 1;

    private final String fUri;
    private final ItemManager fItemManager = new ItemManager(this);
    private final ContentManager fContentManager = new ContentManager(this);
    private final List<ILoginParticipant> fLoginParticipants = new CopyOnWriteArrayList<ILoginParticipant>();
    private final Map<String, Object> fLibraries = new HashMap<String, Object>();
    private final Set<String> fLibrariesInCreation = new HashSet<String>();
    private volatile ILoginHandler fLoginHandler;
    private volatile IContributor fContributor;
    private int fState = STATE_NOT_LOGGED_IN;
    private int fErrorState = ERROR_STATE_NONE;

    public TeamRepository(String uri) {
        fUri = uri;
    }

    public Server server() {
        return Server.get(fUri);
    }

    public String getRepositoryURI() {
        return fUri;
    }

    public String getName() {
        return fUri;
    }

    public String publicUriRoot() {
        return fUri;
    }

    // --- login

    public void registerLoginHandler(ILoginHandler loginHandler) {
        fLoginHandler = loginHandler;
    }

    public void addLoginParticipant(ILoginParticipant participant) {
        fLoginParticipants.add(participant);
    }

    /** A sign-in stand-in: asks the login handler for the user id and accepts it. */
    public void login(IProgressMonitor monitor) throws TeamRepositoryException {
        if (monitor != null && monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        if (loggedIn()) {
            return;
        }
        ILoginHandler handler = fLoginHandler;
        if (handler == null) {
            throw new TeamRepositoryException(this, "No login handler is registered for " + fUri); //$NON-NLS-1$
        }
        setState(STATE_LOGGING_IN);
        try {
            ILoginHandler.ILoginInfo info = handler.challenge(this);
            if (info == null || info.getUserId() == null || info.getUserId().trim().length() == 0) {
                throw new TeamRepositoryException(this, "Login to " + fUri + " canceled: no user id"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Only the trimmed user id goes on to the server; the password in the login info is
            // never read here, whereas the real client sends both user id and password to the
            // server for authentication.
            fContributor = (IContributor) fItemManager.forClient(server().login(info.getUserId().trim()));
        } catch (TeamRepositoryException | RuntimeException e) {
            setState(STATE_NOT_LOGGED_IN);
            setErrorState(ERROR_STATE_LOGIN_FAILED);
            throw e;
        }
        setErrorState(ERROR_STATE_NONE);
        setState(STATE_LOGGED_IN);
        for (final ILoginParticipant participant : fLoginParticipants) {
            SafeRunner.run(new ISafeRunnable() {
                public void run() {
                    participant.handleLogin(TeamRepository.this);
                }

                public void handleException(Throwable exception) {
                    // logged by SafeRunner
                }
            });
        }
    }

    public void logout() {
        if (!loggedIn()) {
            return;
        }
        for (final ILoginParticipant participant : fLoginParticipants) {
            SafeRunner.run(new ISafeRunnable() {
                public void run() {
                    participant.handleLogout(TeamRepository.this);
                }

                public void handleException(Throwable exception) {
                    // logged by SafeRunner
                }
            });
        }
        fContributor = null;
        setState(STATE_LOGGED_OUT);
    }

    public synchronized boolean loggedIn() {
        return fState == STATE_LOGGED_IN;
    }

    public IContributor loggedInContributor() {
        return fContributor;
    }

    void checkLoggedIn() throws NotLoggedInException {
        if (!loggedIn()) {
            throw new NotLoggedInException(this, "Not logged in to " + fUri); //$NON-NLS-1$
        }
    }

    private void setState(int state) {
        int old;
        synchronized (this) {
            old = fState;
            fState = state;
        }
        if (old != state) {
            queueEvent(new PropertyChangeEvent(this, PROPERTY_STATE, Integer.valueOf(old), Integer.valueOf(state)));
        }
    }

    private void setErrorState(int errorState) {
        int old;
        synchronized (this) {
            old = fErrorState;
            fErrorState = errorState;
        }
        if (old != errorState) {
            queueEvent(new PropertyChangeEvent(this, PROPERTY_ERROR_STATE, Integer.valueOf(old), Integer.valueOf(errorState)));
        }
    }

    // --- client libraries and services

    public Object getClientLibrary(Class<?> libraryInterface) {
        String name = libraryInterface.getName();
        synchronized (fLibraries) {
            Object library = fLibraries.get(name);
            if (library != null) {
                return library;
            }
            ClientLibraryFactory factory = ClientRuntime.createLibraryFactory(name);
            if (factory == null) {
                return null;
            }
            if (!fLibrariesInCreation.add(name)) {
                throw new IllegalStateException("The client library " + name + " is needed to create itself"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            try {
                library = factory.createClientLibrary(this);
            } finally {
                fLibrariesInCreation.remove(name);
            }
            if (!libraryInterface.isInstance(library)) {
                throw new IllegalStateException(factory.getClass().getName() + " made no " + name + ": " + library); //$NON-NLS-1$ //$NON-NLS-2$
            }
            fLibraries.put(name, library);
            return library;
        }
    }

    public IItemManager itemManager() {
        return fItemManager;
    }

    public IContentManager contentManager() {
        return fContentManager;
    }

    public ITeamRepository teamRepository() {
        return this;
    }

    public Object getServiceInterface(Class<?> serviceInterface) {
        return server().getService(serviceInterface);
    }

    public <T> T callCancelableService(IServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException {
        IProgressMonitor m = monitor == null ? new NullProgressMonitor() : monitor;
        if (m.isCanceled()) {
            throw new OperationCanceledException();
        }
        checkLoggedIn();
        return fromServer(runnable.run(m), Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    // What a service answers comes from this repository: the items and handles in it get it as their origin.
    private <T> T fromServer(T result, Set<Object> seen) {
        if (result instanceof Object[] || result instanceof Iterable) {
            for (Object o : result instanceof Iterable ? (Iterable<?>) result : Arrays.asList((Object[]) result)) {
                fromServer(o, seen);
            }
        } else if (result instanceof EObject && seen.add(result)) {
            if (result instanceof ItemHandle && ((ItemHandle) result).getOrigin() == null) {
                ((ItemHandle) result).setOrigin(this);
            }
            for (EStructuralFeature feature : ((EObject) result).eClass().getEAllStructuralFeatures()) {
                if (!feature.isDerived() && ((EObject) result).eIsSet(feature)) {
                    fromServer(((EObject) result).eGet(feature), seen);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "TeamRepository[" + fUri + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
