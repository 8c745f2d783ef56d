// Stand-in for the configuration common layer: the server service answering component configurations.
package com.ibm.team.rtc.common.configuration;

public interface IComponentConfigurationService {

    IComponentConfiguration[] getAllConfigurations();

    // null when the server has no configuration for the component
    IComponentConfiguration getConfiguration(String componentId);
}
