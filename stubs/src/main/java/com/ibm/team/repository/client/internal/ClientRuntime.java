// Stand-in for the Eclipse runtime of the repository client: an extension registry without OSGi, adapters in the default manager.
package com.ibm.team.repository.client.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.filesystem.EFS;

import com.ibm.team.repository.client.util.ClientLibraryFactory;

public final class ClientRuntime {
    private static final String CLIENT_LIBRARIES = "com.ibm.team.repository.client.clientLibraries"; //$NON-NLS-1$
    private static final String ADAPTERS = "org.eclipse.core.runtime.adapters"; //$NON-NLS-1$
    private static final String LIBRARY_BUNDLE = "com.ibm.team.workitem.client"; //$NON-NLS-1$
    /** The stand-in bundles' registrations (their own plugin.xml files), by bundle id. */
    private static final String[] STAND_IN_BUNDLES = { "com.ibm.team.repository.client", "com.ibm.team.fulltext.client" }; //$NON-NLS-1$ //$NON-NLS-2$

    private static IExtensionRegistry fgRegistry;
    private static Object fgToken;
    private static boolean fgProviderSet;
    private static final List<IAdapterFactory> fgAdapterFactories = new ArrayList<IAdapterFactory>();

    private ClientRuntime() {
    }

    private static synchronized IExtensionRegistry getRegistry() {
        return fgRegistry;
    }

    public static synchronized void start() {
        if (fgRegistry != null) {
            return;
        }
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
        try {
            if (!fgProviderSet) {
                RegistryFactory.setDefaultRegistryProvider(() -> getRegistry());
                fgProviderSet = true;
            }
            // Only these listed plugin.xml files are contributed; under OSGi the registry reads
            // the plugin.xml of every resolved bundle, so extensions declared anywhere else on the
            // class path stay unseen here.
            contribute(registry, token, "org.eclipse.equinox.registry", bundleResource(RegistryFactory.class, "plugin.xml")); //$NON-NLS-1$ //$NON-NLS-2$
            contribute(registry, token, "org.eclipse.core.filesystem", bundleResource(EFS.class, "plugin.xml")); //$NON-NLS-1$ //$NON-NLS-2$
            for (String bundle : STAND_IN_BUNDLES) {
                contribute(registry, token, bundle, ClientRuntime.class.getResource("/" + bundle.replace('.', '/') + "/plugin.xml")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            contribute(registry, token, LIBRARY_BUNDLE, libraryPluginXml());
            for (IConfigurationElement element : registry.getConfigurationElementsFor(ADAPTERS)) {
                // Factories are created and registered eagerly here, so one missing class fails
                // startup; under OSGi the Eclipse runtime loads adapter factories lazily, on first
                // use.
                IAdapterFactory factory = (IAdapterFactory) element.createExecutableExtension("class"); //$NON-NLS-1$
                Class<?> adaptable = Class.forName(element.getAttribute("adaptableType"), true, ClientRuntime.class.getClassLoader()); //$NON-NLS-1$
                AdapterManager.getDefault().registerAdapters(factory, adaptable);
                fgAdapterFactories.add(factory);
            }
        } catch (CoreException | IOException | ClassNotFoundException e) {
            unregisterAdapters();
            registry.stop(token);
            throw new IllegalStateException("TeamPlatform.startup() failed: " + e.getMessage(), e); //$NON-NLS-1$
        }
        fgRegistry = registry;
        fgToken = token;
    }

    public static synchronized void stop() {
        unregisterAdapters();
        if (fgRegistry != null) {
            fgRegistry.stop(fgToken);
            fgRegistry = null;
            fgToken = null;
        }
    }

    private static void unregisterAdapters() {
        for (IAdapterFactory factory : fgAdapterFactories) {
            AdapterManager.getDefault().unregisterAdapters(factory);
        }
        fgAdapterFactories.clear();
    }

    /** A new factory of the client library registered for the interface, or null if none is registered. */
    public static ClientLibraryFactory createLibraryFactory(String interfaceName) {
        IExtensionRegistry registry = getRegistry();
        if (registry == null) {
            throw new IllegalStateException("TeamPlatform is not started"); //$NON-NLS-1$
        }
        for (IConfigurationElement element : registry.getConfigurationElementsFor(CLIENT_LIBRARIES)) {
            if (interfaceName.equals(element.getAttribute("interface"))) { //$NON-NLS-1$
                try {
                    return (ClientLibraryFactory) element.createExecutableExtension("class"); //$NON-NLS-1$
                } catch (CoreException e) {
                    throw new IllegalStateException("Cannot create the client library factory for " + interfaceName, e); //$NON-NLS-1$
                }
            }
        }
        return null;
    }

    /** The library's plugin.xml: beside these classes (same build output or jar), else the first one outside a jar. */
    private static URL libraryPluginXml() throws IOException {
        URL beside = bundleResource(ClientRuntime.class, "plugin.xml"); //$NON-NLS-1$
        try (InputStream in = beside.openStream()) {
            return beside;
        } catch (IOException e) {
            for (URL url : Collections.list(ClientRuntime.class.getClassLoader().getResources("plugin.xml"))) { //$NON-NLS-1$
                if (!"jar".equals(url.getProtocol())) { //$NON-NLS-1$
                    return url;
                }
            }
            return null;
        }
    }

    private static URL bundleResource(Class<?> bundleClass, String path) throws IOException {
        CodeSource source = bundleClass.getProtectionDomain().getCodeSource();
        String location = source.getLocation().toExternalForm();
        return new URL(location.endsWith(".jar") ? "jar:" + location + "!/" + path : location + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private static void contribute(IExtensionRegistry registry, Object token, String bundle, URL pluginXml) throws IOException {
        if (pluginXml == null) {
            throw new IOException("no plugin.xml for " + bundle + " on the class path"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try (InputStream in = pluginXml.openStream()) {
            RegistryContributor contributor = new RegistryContributor(bundle, bundle, null, null);
            if (!registry.addContribution(in, contributor, false, pluginXml.toExternalForm(), null, token)) {
                throw new IOException("the registry did not take " + pluginXml); //$NON-NLS-1$
            }
        }
    }
}
