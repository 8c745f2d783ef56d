/*
 * Lets the client library framework create the enumeration client; each call builds a new
 * EnumerationClient on the given context.
 */
package com.ibm.team.workitem.client.internal.enumeration;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class EnumerationClientLibraryFactory extends ClientLibraryFactory 
{
    public Object createClientLibrary(IClientLibraryContext context) 
    {
        return new EnumerationClient(context);
    }
}
