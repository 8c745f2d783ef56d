package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.ServiceRunnable;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adapts a client library context to the common service context, so shared work item code can find
 * services and run cancelable calls on the client. getService prefers the client library
 * registered for the class on the context's repository and otherwise asks for the service
 * interface. callCancelableService wraps the ServiceRunnable in the client's runnable type and
 * casts its result to T without a check.
 */
public class ClientServiceContext implements ICommonServiceContext {

	private IClientLibraryContext fLibraryContext;

	public ClientServiceContext(IClientLibraryContext libraryContext) {
		fLibraryContext = libraryContext;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz) {
		T library = (T) fLibraryContext.teamRepository().getClientLibrary(clazz);
		if (library != null) {
			return library;
		}
		return (T) fLibraryContext.getServiceInterface(clazz);
	}
	
	public <T> T callCancelableService(final ServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException {
		IClientLibraryContext.IServiceRunnable clientRunnable = new IClientLibraryContext.IServiceRunnable() {
			public Object run(IProgressMonitor monitor)
					throws TeamRepositoryException {
				// ServiceRunnable.run takes no monitor, so the monitor handed to this method is
				// not passed on.
				return runnable.run();
			}
		};
		@SuppressWarnings("unchecked")
		T result = (T) fLibraryContext.callCancelableService(clientRunnable, monitor);
		return result;
	}

}
