/*
 * Answers requests for the common query library with whatever the repository returns for
 * IQueryClient, rather than building a new object.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.workitem.client.IQueryClient;

public class QueryCommonLibraryFactory extends ClientLibraryFactory {
	
	public Object createClientLibrary(IClientLibraryContext context) {
		return context.teamRepository().getClientLibrary(IQueryClient.class);
	}
}
