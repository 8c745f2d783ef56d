/*
 * Supplies the repository client library framework with a new ValueSetClient for each context it
 * passes in.
 */
package com.ibm.team.workitem.client.internal.valueset;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class ValueSetClientLibraryFactory extends ClientLibraryFactory {

    public Object createClientLibrary(IClientLibraryContext context) {
        return new ValueSetClient(context);
    }

}
