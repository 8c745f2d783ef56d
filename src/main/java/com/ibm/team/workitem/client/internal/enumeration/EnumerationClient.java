/*
 * Gives client code access to the enumeration service. The constructor wraps the library context
 * in a ClientServiceContext, and getService looks up IEnumerationService through it. The resolve,
 * save and delete methods each wrap one service call in a ServiceRunnable, which the context runs
 * with the caller's progress monitor so the call can be cancelled. getService is called inside
 * each runnable, so the service lookup happens only when the context runs that runnable.
 */
package com.ibm.team.workitem.client.internal.enumeration;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IEnumerationClient;
import com.ibm.team.workitem.client.internal.ClientServiceContext;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.common.internal.ServiceRunnable;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationHandle;

import org.eclipse.core.runtime.IProgressMonitor;

public class EnumerationClient implements IEnumerationClient
{
	/**
	 * Built once in the constructor. Every service lookup and every cancelable call goes through
	 * this context.
	 */
	private final ICommonServiceContext fContext;
	
	public EnumerationClient(IClientLibraryContext context)
	{
		// A null context fails at construction rather than on the first service call.
		if (context == null)
			throw new IllegalArgumentException("Context must not be null."); //$NON-NLS-1$
		fContext = new ClientServiceContext(context);
	}
	
	public IEnumerationService getService() throws TeamRepositoryException {
		IEnumerationService service = fContext.getService(IEnumerationService.class);
		// A missing service becomes a checked TeamRepositoryException, so the runnables never call
		// through a null reference.
		if (service == null)
			throw new TeamRepositoryException("Unable to get IEnumerationService"); //$NON-NLS-1$
		return service;
	}

	public Enumeration[] resolveEnumerations(final IProjectAreaHandle projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// The project area is final so the anonymous runnable can capture it. The array the
		// service returns comes back as the result of callCancelableService.
		ServiceRunnable<Enumeration[]> runnable = new ServiceRunnable()
        {
            public Enumeration[] run() throws TeamRepositoryException
            {
                return getService().resolveEnumerations(projectArea);
            }
        };
        return fContext.callCancelableService(runnable, monitor);
	}
	
	public void save(final Enumeration enumeration, IProgressMonitor monitor) throws TeamRepositoryException
	{
	     ServiceRunnable<Object> runnable = new ServiceRunnable()
	     {
	         public Object run() throws TeamRepositoryException
	         {
	             getService().save(enumeration);
	             // save has no result; null satisfies the Object return type, and the caller at
	             // the call below discards it.
	             return null;
	         }
	     };
	     fContext.callCancelableService(runnable, monitor);
	}
	
	public void delete(final EnumerationHandle enumeration, IProgressMonitor monitor) throws TeamRepositoryException
	{
	     ServiceRunnable<Object> runnable = new ServiceRunnable()
	     {
	         public Object run() throws TeamRepositoryException
	         {
	             getService().delete(enumeration);
	             return null;
	         }
	     };
	     fContext.callCancelableService(runnable, monitor);
	}
}
