// Stand-in for the repository common layer: the adapter manager that TeamPlatform.startup() fills.
package com.ibm.team.repository.common;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.runtime.IAdapterManager;

public class AdapterManagerFactory {
    public static IAdapterManager getAdapterManager() {
        return AdapterManager.getDefault();
    }
}
