// Stand-in for the links client layer: the client library factory of ILinkManager.
package com.ibm.team.links.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class LinkManagerFactory extends ClientLibraryFactory {

    @Override
    public Object createClientLibrary(IClientLibraryContext context) {
        return new LinkManager(context);
    }
}
