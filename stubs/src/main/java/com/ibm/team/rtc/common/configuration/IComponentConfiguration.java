// Stand-in for the configuration common layer: the named settings of one server component.
package com.ibm.team.rtc.common.configuration;

import java.util.List;

public interface IComponentConfiguration {

    String getComponentId();

    List<IConfiguration> getConfigurations();

    // null when the component has no setting of that name
    IConfiguration getConfiguration(String name);
}
