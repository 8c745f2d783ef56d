/*
 * Answers requests for the common work item library with what the repository returns for
 * IWorkItemClient, so no new object is built here.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.workitem.client.IWorkItemClient;

public class WorkItemCommonLibraryFactory extends ClientLibraryFactory {
	
	public Object createClientLibrary(IClientLibraryContext context) {
		return context.teamRepository().getClientLibrary(IWorkItemClient.class);
	}
}
