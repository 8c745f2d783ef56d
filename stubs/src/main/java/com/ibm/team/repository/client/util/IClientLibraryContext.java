// Stand-in for the repository client layer: what a client library factory and its library get from the repository.
package com.ibm.team.repository.client.util;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IClientLibraryContext {
    interface IServiceRunnable<T> {
        T run(IProgressMonitor monitor) throws TeamRepositoryException;
    }

    ITeamRepository teamRepository();

    Object getServiceInterface(Class<?> serviceInterface);

    <T> T callCancelableService(IServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException;
}
