/*
 * Holds the localized task names used by query progress monitors. When the class loads, the static
 * block has NLS fill each public static String field from the named bundle, matching fields to
 * keys by name.
 */
package com.ibm.team.workitem.client.internal.query;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.client.internal.query.messages"; //$NON-NLS-1$

    public static String QueryDescriptorWorkingCopy_INITALIZE_QUERY;
    public static String QueryDescriptorWorkingCopy_SAVE_QUERY;

    public static String QueryDescriptorWorkingCopyManager_CONNECT_QUERY;
    public static String QueryDescriptorWorkingCopyManager_LOAD_QUERY;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The class is only a holder of static fields, so the constructor is private.
     */
    private Messages() {
        // Doesn't need to be instantiated
    }
}
