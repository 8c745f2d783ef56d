/*
 * Builds a new AuditableClient bound to the given context every time the repository asks this
 * factory for its client library.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class AuditableClientLibraryFactory extends ClientLibraryFactory {

	public AuditableClientLibraryFactory() {
		super();

	}

	@Override
    public Object createClientLibrary(IClientLibraryContext context) {
		return new AuditableClient(context);
	}
}
