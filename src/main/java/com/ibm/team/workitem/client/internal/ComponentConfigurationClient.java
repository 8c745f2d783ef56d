/*
 * Keeps a client-side cache of component configurations, keyed by component id and loaded in one
 * call from the server configuration service. The cache is filled lazily by whichever comes first:
 * initialize, getConfiguration or a repository login. A logout empties the cache and clears the
 * flag, so the next access reloads it. Loading uses a double-checked volatile flag, with the map
 * itself as the lock. A lookup that misses returns a new default configuration and logs a warning.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.rtc.common.configuration.IComponentConfiguration;
import com.ibm.team.rtc.common.configuration.IComponentConfigurationService;
import com.ibm.team.rtc.common.configuration.IConfiguration;
import com.ibm.team.rtc.common.internal.configuration.Configuration;
import com.ibm.team.rtc.common.internal.configuration.ConfigurationFactory;
import com.ibm.team.workitem.client.IComponentConfigurationClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;

public class ComponentConfigurationClient implements IComponentConfigurationClient {
    
    private final IClientLibraryContext fContext;
    /**
     * A concurrent map, so getConfiguration can read it without taking the lock that guards
     * reloads.
     */
    private final Map<String, IComponentConfiguration> fComponentConfigurations;

    /**
     * Volatile so that the unlocked check in fetchConfigurations sees a true value written inside
     * the lock by another thread.
     */
    private volatile boolean fInitialized = false;
    
    public ComponentConfigurationClient(IClientLibraryContext context) {
        fComponentConfigurations = new ConcurrentHashMap<String, IComponentConfiguration>();
        fContext = context;
        // Registering here ties loading and clearing of the cache to the repository's login and
        // logout from construction on.
        fContext.teamRepository().addLoginParticipant(new LogInParticipant());
    }

    public void initialize(IProgressMonitor monitor) throws TeamRepositoryException {
        monitor.beginTask(Messages.ComponentConfigurationClient_FETCHING_COMPONENT_CONFIGURATIONS, 1); 
        fetchConfigurations();
        monitor.done();
    }

    public IConfiguration getConfiguration(String componentId, String configurationName, String defaultValue) {
        fetchConfigurations();
        IComponentConfiguration componentConfiguration = fComponentConfigurations.get(componentId);
        // A missing component id and a component without the named entry both lead to the default
        // branch.
        if (componentConfiguration != null && componentConfiguration.getConfiguration(configurationName) != null) {
            return componentConfiguration.getConfiguration(configurationName);
        } else {
            FoundationLog.getLog(ModelPlugin.PLUGIN_ID).warn(
                    NLS.bind(Messages.ComponentConfigurationClient_MISSING_CONFIGURATION, 
                    configurationName, new Object[0]), null);
            // The default is built anew on each miss and never cached, so every miss logs its own
            // warning.
            Configuration config = ConfigurationFactory.eINSTANCE.createConfiguration();
            config.setName(configurationName);
            config.setValue(defaultValue);
            return config;
        }
    }

    private void fetchConfigurations() {
    	if (fInitialized) {
    		return;
    	}
        
    	// we need to ensure to perform the below logic sequential,
    	// because multiple threads might use a configuration client at the same time
    	synchronized (fComponentConfigurations) {
    		// Check again -- another thread might have fetched the configurations
    		// while we were waiting for the lock
    		if (fInitialized) {
    			return;
    		}    		
    		IComponentConfigurationService service = (IComponentConfigurationService) fContext.getServiceInterface(IComponentConfigurationService.class);
    		
    		// Built in a local map first, so a service call that throws leaves the shared cache
    		// and the flag unchanged. If two configurations share a component id, the later one
    		// wins.
    		Map<String, IComponentConfiguration> newConfigs = new HashMap<String, IComponentConfiguration>();
    		for (IComponentConfiguration configuration : service.getAllConfigurations()) {
    			newConfigs.put(configuration.getComponentId(), configuration);
    		}
    		
    		fComponentConfigurations.clear();
    		fComponentConfigurations.putAll(newConfigs);
    		fInitialized = true;
    	}    		
    }
    
    private class LogInParticipant implements ITeamRepository.ILoginParticipant {
        public void handleLogin(ITeamRepository repository) {
            fetchConfigurations();
        }

        public void handleLogout(ITeamRepository repository) {
            synchronized (fComponentConfigurations) {
            	fComponentConfigurations.clear();
                fInitialized = false;
            }
        }
    }
}
