/*
 * Sends a multi-save parameter to the repository's work item service inside a cancelable service
 * call bound to the given monitor, and returns the service's result. The context supplied at
 * construction provides both the call and the service lookup.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;

import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemSaveTransport {

	private IClientLibraryContext fContext;
	
	public WorkItemSaveTransport(IClientLibraryContext context) {
		fContext = context;
	}
	
	public MultiSaveResultDTO call(final MultiSaveParameterDTO parameter, IProgressMonitor monitor) throws TeamRepositoryException {     
	    // The runnable is untyped, so the result comes back as Object and is cast to
	    // MultiSaveResultDTO; the parameter is final so the anonymous class can read it.
	    Object result = fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable() {
	        public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
	            IWorkItemRepositoryService workItemService = (IWorkItemRepositoryService) fContext.getServiceInterface(IWorkItemRepositoryService.class);
	            return workItemService.save(parameter);
	        }
	    }, monitor);
	    return (MultiSaveResultDTO)result;
	}
	
}
