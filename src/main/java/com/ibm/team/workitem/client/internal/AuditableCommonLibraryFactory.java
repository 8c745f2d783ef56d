/*
 * Builds no object of its own. It answers each request for this library with whatever the team
 * repository returns for IAuditableClient.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.workitem.client.IAuditableClient;

public class AuditableCommonLibraryFactory extends ClientLibraryFactory {

	public AuditableCommonLibraryFactory() {
		super();

	}

	@Override
    public Object createClientLibrary(IClientLibraryContext context) {
		return context.teamRepository().getClientLibrary(IAuditableClient.class);
	}
}
