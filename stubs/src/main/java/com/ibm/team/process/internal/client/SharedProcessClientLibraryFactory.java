// Stand-in for the process client layer: the factory of the other process interfaces, answering the IProcessClientService instance.
package com.ibm.team.process.internal.client;

import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class SharedProcessClientLibraryFactory extends ClientLibraryFactory {

    @Override
    public Object createClientLibrary(IClientLibraryContext context) {
        return context.teamRepository().getClientLibrary(IProcessClientService.class);
    }
}
