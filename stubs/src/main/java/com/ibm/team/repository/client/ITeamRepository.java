// Stand-in for the repository client layer: a team repository (here backed by the in-process server).
package com.ibm.team.repository.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITeamRepository extends IEventSource {
    interface ILoginHandler {
        interface ILoginInfo {
            String getUserId();

            String getPassword();
        }

        ILoginInfo challenge(ITeamRepository repository);
    }

    interface ILoginParticipant {
        void handleLogin(ITeamRepository repository);

        void handleLogout(ITeamRepository repository);
    }

    String getRepositoryURI();

    String getName();

    String publicUriRoot();

    void registerLoginHandler(ILoginHandler loginHandler);

    void addLoginParticipant(ILoginParticipant participant);

    void login(IProgressMonitor monitor) throws TeamRepositoryException;

    void logout();

    boolean loggedIn();

    IContributor loggedInContributor();

    Object getClientLibrary(Class<?> libraryInterface);

    IItemManager itemManager();

    IContentManager contentManager();
}
