// Stand-in for the work item common layer: global configuration (configuration management) save parameters.
package com.ibm.team.workitem.common.internal.util;

public class ConfigurationManagementUtil {

    public static final String CONFIGURATION_CONTEXT_SAVE_PARAMETER = "com.ibm.team.workitem.common.internal.configurationContext="; //$NON-NLS-1$

    public static String createSaveParameterValue(String globalConfigurationURI) {
        return CONFIGURATION_CONTEXT_SAVE_PARAMETER + globalConfigurationURI;
    }
}
