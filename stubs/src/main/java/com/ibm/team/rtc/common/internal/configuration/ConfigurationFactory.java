// SKELETON
package com.ibm.team.rtc.common.internal.configuration;

public class ConfigurationFactory {
}
