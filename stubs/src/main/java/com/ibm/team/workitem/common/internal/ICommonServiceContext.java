// Stand-in for the work item common layer: how common code reaches services and runs service calls.
package com.ibm.team.workitem.common.internal;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ICommonServiceContext {

    <T> T getService(Class<T> serviceInterface);

    <T> T callCancelableService(ServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException;
}
