// Stand-in for the repository client layer: the known team repositories, one per repository URI.
package com.ibm.team.repository.client;

public interface ITeamRepositoryService {
    interface IRepositoryServiceListener {
        void addedRepository(ITeamRepository repository);

        void removedRepository(ITeamRepository repository);
    }

    ITeamRepository getTeamRepository(String repositoryURI);

    ITeamRepository[] getTeamRepositories();

    void addRepositoryServiceListener(IRepositoryServiceListener listener);

    void removeRepositoryServiceListener(IRepositoryServiceListener listener);
}
