// Stand-in for the work item common layer: global configuration (configuration management) parameters.
package com.ibm.team.workitem.common.internal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ConfigurationManagementUtil {

    public static final String CONFIGURATION_CONTEXT_SAVE_PARAMETER = "com.ibm.team.workitem.common.internal.configurationContext="; //$NON-NLS-1$
    public static final String CONFIGURATION_CONTEXT_URI_PARAMETER = "oslc_config.context"; //$NON-NLS-1$

    public static String createSaveParameterValue(String globalConfigurationURI) {
        return CONFIGURATION_CONTEXT_SAVE_PARAMETER + globalConfigurationURI;
    }

    public static String appendConfigurationURIParameter(String resourceURI, String configurationURI, boolean replace) {
        int index = resourceURI.indexOf(CONFIGURATION_CONTEXT_URI_PARAMETER + '=');
        if (index > 0 && (resourceURI.charAt(index - 1) == '?' || resourceURI.charAt(index - 1) == '&')) {
            if (!replace) {
                return resourceURI;
            }
            int end = resourceURI.indexOf('&', index);
            resourceURI = resourceURI.substring(0, index - 1) + (end < 0 ? "" : resourceURI.charAt(index - 1) + resourceURI.substring(end + 1)); //$NON-NLS-1$
        }
        try {
            String parameter = CONFIGURATION_CONTEXT_URI_PARAMETER + '=' + URLEncoder.encode(configurationURI, "UTF-8"); //$NON-NLS-1$
            return resourceURI + (resourceURI.indexOf('?') < 0 ? '?' : '&') + parameter;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
