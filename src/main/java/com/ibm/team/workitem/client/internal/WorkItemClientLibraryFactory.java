package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

/**
 * Factory for creating a work item client library
 * 
 * @see com.ibm.team.workitem.client.IWorkItemClient
 */
public class WorkItemClientLibraryFactory extends ClientLibraryFactory {
	
	/**
	 * Each repository context gets a new work item client.
	 */
	public Object createClientLibrary(IClientLibraryContext context) {
		return new WorkItemClient(context);
	}
}
