/*
 * Holds localized message strings in static fields that NLS fills, matching each field name to a
 * bundle key, when the class first loads.
 */
package com.ibm.team.workitem.client.internal.valueset;

import org.eclipse.osgi.util.NLS;

/**
 * Access to valueset messages
 * 
 * 
 */
public class Messages extends NLS {

    private static final String BUNDLE_NAME = "com.ibm.team.workitem.client.internal.valueset.messages"; //$NON-NLS-1$

    public static String ValueSetClient_ERROR_ON_INITIALIZATION;
    public static String ValueSetClient_ERROR_ON_ACCESSING_VALUESET_SERVICE;
    
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private because only the static fields are meant to be used.
     */
    private Messages() {
    }

}
