// Stand-in for the configuration common layer: a named setting.
package com.ibm.team.rtc.common.internal.configuration;

import com.ibm.team.rtc.common.configuration.IConfiguration;

public class Configuration implements IConfiguration {

    private String fName;
    private String fValue;

    Configuration() {
    }

    public String getName() {
        return fName;
    }

    public void setName(String name) {
        fName = name;
    }

    public String getValue() {
        return fValue;
    }

    public void setValue(String value) {
        fValue = value;
    }
}
