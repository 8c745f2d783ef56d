// Stand-in for the process common layer: process configuration data of one configuration point.
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;

public class ProcessConfigurationData implements IProcessConfigurationData {

    private final String fConfigurationPointId;
    private final IProcessConfigurationElement[] fElements;

    public ProcessConfigurationData(String configurationPointId, IProcessConfigurationElement[] elements) {
        fConfigurationPointId = configurationPointId;
        fElements = elements.clone();
    }

    public String getConfigurationPointId() {
        return fConfigurationPointId;
    }

    public IProcessConfigurationElement[] getElements() {
        return fElements.clone();
    }
}
