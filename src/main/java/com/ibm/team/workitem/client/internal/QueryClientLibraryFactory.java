package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

/**
 * Factory for creating a query client library
 * 
 * @see com.ibm.team.workitem.client.IQueryClient
 */
public class QueryClientLibraryFactory extends ClientLibraryFactory {
	
	/**
	 * Each repository context gets a new query client.
	 */
	public Object createClientLibrary(IClientLibraryContext context) {
		return new QueryClient(context);
	}
}
