package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;

import java.util.Iterator;
import java.util.List;

/**
 * Listens to repositories being added to or removed from the repository
 * service, and to the state and error state changes of those repositories.
 */
public abstract class ServerListener implements ITeamRepositoryService.IRepositoryServiceListener,
    IListener {

    /**
     * State values compared against the "state" property's new value. Any other state value is
     * ignored.
     */
    private static Integer LOGGED_IN = new Integer(1);
    private static Integer LOGGED_OUT = new Integer(3);

    public void install() {
        // The service listener is registered before scanning existing repositories, so a
        // repository added at the same moment is still caught. Such a repository may then get its
        // state listeners added twice.
        TeamPlatform.getTeamRepositoryService().addRepositoryServiceListener(this);
        ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
        for (int i = 0; i < repos.length; i++) {
            addListener(repos[i]);
        }
    }

    public void uninstall() {
        TeamPlatform.getTeamRepositoryService().removeRepositoryServiceListener(this);
        ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
        for (int i = 0; i < repos.length; i++) {
            removeListener(repos[i]);
        }
    }

    // Methods to be implemented

    /**
     * Called when a repository is added to the repository service.
     */
    protected abstract void repositoryAdded(ITeamRepository repository);

    /**
     * Called when a repository is removed from the repository service.
     */
    protected abstract void repositoryRemoved(ITeamRepository repository);

    /**
     * Called when a repository has logged in.
     */
    protected abstract void repositoryLogin(ITeamRepository repository);

    /**
     * Called when a repository was logged out.
     */
    protected abstract void repositoryLogout(ITeamRepository repository);

    // Optional methods

    /**
     * Called when the error state of a repository changes. The default implementation does
     * nothing.
     */
    protected void repositoryError(ITeamRepository repository) {
        // default implementation does nothing
    }

    // Listener interface

    public void addedRepository(ITeamRepository repository) {
        // Listeners are attached before the subclass callback, so state changes that the callback
        // triggers are seen.
        addListener(repository);
        repositoryAdded(repository);
    }

    public void removedRepository(ITeamRepository repository) {
        removeListener(repository);
        repositoryRemoved(repository);
    }

    public void handleEvents(List events) {
        for (Iterator iter = events.iterator(); iter.hasNext();) {
            IEvent event = (IEvent) iter.next();

            if (isLoginEvent(event)) {
                ITeamRepository repository = (ITeamRepository) event.getEventSource();
                IPropertyChangeEvent deltaEvent = (IPropertyChangeEvent) event;
                // getNewValue is assumed to be non-null for "state" events. A null would throw
                // here.
                if (deltaEvent.getNewValue().equals(LOGGED_IN)) {
                    repositoryLogin(repository);
                }
                else if (deltaEvent.getNewValue().equals(LOGGED_OUT)) {
                    repositoryLogout(repository);
                }
            }
            else if (isErrorEvent(event)) {
                repositoryError((ITeamRepository) event.getEventSource());
            }
        }
    }

    // Utility methods

    private boolean isLoginEvent(IEvent event) {
        if (event instanceof IPropertyChangeEvent) {
            IPropertyChangeEvent deltaEvent = (IPropertyChangeEvent) event;
            if (deltaEvent.getProperty().equals("state") //$NON-NLS-1$
                && deltaEvent.getEventSource() instanceof ITeamRepository) {
                return true;
            }
        }
        return false;
    }

    private boolean isErrorEvent(IEvent event) {
        if (event instanceof IPropertyChangeEvent) {
            IPropertyChangeEvent deltaEvent = (IPropertyChangeEvent) event;
            if (deltaEvent.getProperty().equals("error_state") //$NON-NLS-1$
                && deltaEvent.getEventSource() instanceof ITeamRepository) {
                return true;
            }
        }
        return false;
    }

    private void addListener(ITeamRepository repository) {
        // Both properties are delivered to handleEvents, which tells them apart by property name.
        repository.addGenericListener("state", this); //$NON-NLS-1$
        repository.addGenericListener("error_state", this); //$NON-NLS-1$
    }

    private void removeListener(ITeamRepository repository) {
        repository.removeGenericListener("state", this); //$NON-NLS-1$
        repository.removeGenericListener("error_state", this); //$NON-NLS-1$
    }
}
