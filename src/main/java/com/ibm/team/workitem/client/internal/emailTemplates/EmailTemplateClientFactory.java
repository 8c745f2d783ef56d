/*
 * Hook the client-library framework calls to build an EmailTemplateClient for a context; each call
 * returns a new client.
 */
package com.ibm.team.workitem.client.internal.emailTemplates;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class EmailTemplateClientFactory extends ClientLibraryFactory {

    public Object createClientLibrary(IClientLibraryContext context) {
        return new EmailTemplateClient(context);
    }
}
