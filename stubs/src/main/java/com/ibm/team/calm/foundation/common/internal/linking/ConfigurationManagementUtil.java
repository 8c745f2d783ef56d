// Stand-in for the configuration-management linking layer: configuration contexts on URIs.
package com.ibm.team.calm.foundation.common.internal.linking;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ConfigurationManagementUtil {

    public static final String CONFIGURATION_CONTEXT_PARAMETER = "oslc_config.context"; //$NON-NLS-1$

    public static String appendConfigurationURIParameter(String uri, String configurationURI, boolean configurationURIEncoded) {
        String value = configurationURI;
        if (!configurationURIEncoded) {
            try {
                value = URLEncoder.encode(configurationURI, "UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        int fragment = uri.indexOf('#');
        String base = fragment < 0 ? uri : uri.substring(0, fragment);
        String tail = fragment < 0 ? "" : uri.substring(fragment); //$NON-NLS-1$
        return base + (base.indexOf('?') < 0 ? '?' : '&') + CONFIGURATION_CONTEXT_PARAMETER + '=' + value + tail;
    }
}
