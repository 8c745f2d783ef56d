// Stand-in for the foundation client layer: finds the known team repository a URI points into.
package com.ibm.team.foundation.client.internal.util;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ClientURIUtils {

    public static ITeamRepository findTeamRepository(URI uri) {
        if (uri == null) {
            return null;
        }
        String text = withSlash(uri.toString());
        ITeamRepository result = null;
        int matched = -1;
        for (ITeamRepository repository : TeamPlatform.getTeamRepositoryService().getTeamRepositories()) {
            String repositoryURI = withSlash(repository.getRepositoryURI());
            if (text.startsWith(repositoryURI) && repositoryURI.length() > matched) {
                result = repository;
                matched = repositoryURI.length();
            }
        }
        return result;
    }

    public static URI findTeamRepositoryURI(URI uri) {
        ITeamRepository repository = findTeamRepository(uri);
        return repository != null ? URI.create(repository.getRepositoryURI()) : null;
    }

    public static ITeamRepository getLoggedInTeamRepository(URI uri, IProgressMonitor monitor) throws TeamRepositoryException {
        ITeamRepository repository = findTeamRepository(uri);
        if (repository != null && !repository.loggedIn()) {
            repository.login(monitor);
        }
        return repository;
    }

    private static String withSlash(String uri) {
        return uri.endsWith("/") ? uri : uri + '/'; //$NON-NLS-1$
    }
}
