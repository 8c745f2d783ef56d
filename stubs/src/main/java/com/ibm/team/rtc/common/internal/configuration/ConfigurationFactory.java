// Stand-in for the configuration common layer: creates settings and component configurations.
package com.ibm.team.rtc.common.internal.configuration;

public class ConfigurationFactory {

    public static final ConfigurationFactory eINSTANCE = new ConfigurationFactory();

    public Configuration createConfiguration() {
        return new Configuration();
    }

    public ComponentConfiguration createComponentConfiguration() {
        return new ComponentConfiguration();
    }
}
