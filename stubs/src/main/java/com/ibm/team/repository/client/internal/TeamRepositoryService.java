// Stand-in for the repository client layer: the team repositories, one per (normalized) repository URI.
package com.ibm.team.repository.client.internal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.server.Server;

public class TeamRepositoryService implements ITeamRepositoryService {
    private final Map<String, TeamRepository> fRepositories = new LinkedHashMap<String, TeamRepository>();
    private final CopyOnWriteArrayList<IRepositoryServiceListener> fListeners = new CopyOnWriteArrayList<IRepositoryServiceListener>();

    public ITeamRepository getTeamRepository(String repositoryURI) {
        String uri = Server.normalize(repositoryURI);
        TeamRepository repository;
        synchronized (fRepositories) {
            repository = fRepositories.get(uri);
            if (repository != null) {
                return repository;
            }
            repository = new TeamRepository(uri);
            fRepositories.put(uri, repository);
        }
        for (IRepositoryServiceListener listener : fListeners) {
            listener.addedRepository(repository);
        }
        return repository;
    }

    public ITeamRepository[] getTeamRepositories() {
        synchronized (fRepositories) {
            return fRepositories.values().toArray(new ITeamRepository[fRepositories.size()]);
        }
    }

    private void removeTeamRepository(ITeamRepository repository) {
        synchronized (fRepositories) {
            if (fRepositories.get(repository.getRepositoryURI()) != repository) {
                return;
            }
            fRepositories.remove(repository.getRepositoryURI());
        }
        repository.logout();
        for (IRepositoryServiceListener listener : fListeners) {
            listener.removedRepository(repository);
        }
    }

    public void addRepositoryServiceListener(IRepositoryServiceListener listener) {
        fListeners.addIfAbsent(listener);
    }

    public void removeRepositoryServiceListener(IRepositoryServiceListener listener) {
        fListeners.remove(listener);
    }

    /** Logs out and removes every repository (platform shutdown). */
    public void removeAll() {
        for (ITeamRepository repository : getTeamRepositories()) {
            removeTeamRepository(repository);
        }
    }
}
