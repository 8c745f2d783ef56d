// Stand-in for the process common layer: the process configuration data of one configuration point, as a tree of elements.
package com.ibm.team.process.common;

public interface IProcessConfigurationData {

    String getConfigurationPointId();

    // the top-level elements
    IProcessConfigurationElement[] getElements();
}
