/*
 * Factory the repository client uses to build the template client library, creating a new
 * WorkItemTemplateClient for each context passed in.
 */
package com.ibm.team.workitem.client.internal.template;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class WorkItemTemplateClientLibraryFactory extends ClientLibraryFactory {

    @Override
    public Object createClientLibrary(IClientLibraryContext context) {
        return new WorkItemTemplateClient(context);
    }
}
