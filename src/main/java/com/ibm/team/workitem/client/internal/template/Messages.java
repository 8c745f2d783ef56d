/*
 * Declares localized message strings that NLS fills in at class load from the properties bundle
 * named by BUNDLE_NAME, matching each public static field to the key of the same name.
 */
package com.ibm.team.workitem.client.internal.template;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.client.internal.template.messages"; //$NON-NLS-1$

    public static String WorkItemTemplateClient_ERROR_ON_ACCESSING_TEMPLATE_SERVICE;

    public static String WorkItemTemplateClient_ERROR_ON_INITIALIZATION;    
    
    static {
        // initialize resource bundles
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
