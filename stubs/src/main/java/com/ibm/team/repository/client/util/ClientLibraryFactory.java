// Stand-in for the repository client layer: the base of the factories registered at com.ibm.team.repository.client.clientLibraries.
package com.ibm.team.repository.client.util;

public abstract class ClientLibraryFactory {
    public abstract Object createClientLibrary(IClientLibraryContext context);
}
