// Stand-in for the configuration common layer: one named setting and its value.
package com.ibm.team.rtc.common.configuration;

public interface IConfiguration {

    String getName();

    String getValue();
}
