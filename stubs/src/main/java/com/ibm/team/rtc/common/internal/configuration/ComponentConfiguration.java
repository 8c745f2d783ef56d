// Stand-in for the configuration common layer: the settings of one component.
package com.ibm.team.rtc.common.internal.configuration;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.rtc.common.configuration.IComponentConfiguration;
import com.ibm.team.rtc.common.configuration.IConfiguration;

public class ComponentConfiguration implements IComponentConfiguration {

    private String fComponentId;
    private final List<IConfiguration> fConfigurations = new ArrayList<IConfiguration>();

    ComponentConfiguration() {
    }

    public String getComponentId() {
        return fComponentId;
    }

    public void setComponentId(String componentId) {
        fComponentId = componentId;
    }

    public List<IConfiguration> getConfigurations() {
        return fConfigurations;
    }

    public IConfiguration getConfiguration(String name) {
        for (IConfiguration configuration : fConfigurations) {
            if (configuration.getName() != null && configuration.getName().equals(name)) {
                return configuration;
            }
        }
        return null;
    }
}
