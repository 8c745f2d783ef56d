/*
 * Localized strings for this package. The static block has NLS fill each public static String
 * field from the bundle named by BUNDLE_NAME, matching bundle keys to field names, so renaming a
 * field also needs the key renamed in the bundle. The private constructor keeps the class from
 * being instantiated.
 */
package com.ibm.team.workitem.client.internal.util;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "com.ibm.team.workitem.client.internal.util.messages"; //$NON-NLS-1$

    public static String ResolvedWorkItem_RESOLVING_WORK_ITEMS;

    public static String InternalContentTypeUtils_EXCEPTION_READING_EXTERNAL_FILE;

    public static String ResolvedAccessContext_PUBLIC;

    public static String ResolvedAccessContext_UNKNOWN_CONTEXT;
    
    public static String WorkItemEventResolver_NAME;

    public static String ResolvedWorkItem_ERROR_RETRIEVE_COMPACT_RENDERING_DOCUMENT;

    public static String ResolvedWorkItem_RESOLVING_LINKS;

    public static String ResolvedWorkItem_UNRESOLVED_LINK;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
