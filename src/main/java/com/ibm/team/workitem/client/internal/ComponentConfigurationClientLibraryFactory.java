/*
 * Creates a new ComponentConfigurationClient for each library context it is asked for, and that
 * client registers itself for login and logout.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class ComponentConfigurationClientLibraryFactory extends ClientLibraryFactory {

    public Object createClientLibrary(IClientLibraryContext context) {
        return new ComponentConfigurationClient(context);
    }

}
