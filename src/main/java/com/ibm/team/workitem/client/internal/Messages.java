/*
 * Supplies the client's translatable strings through the Eclipse NLS mechanism. On class load it
 * copies each value from the properties bundle into the public static field of the same name.
 */
package com.ibm.team.workitem.client.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Translatable Strings 
 */
public class Messages extends NLS {
    
    /**
     * Base name of the properties bundle loaded by the static initializer; it is resolved like a
     * resource bundle path.
     */
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.client.internal.messages"; //$NON-NLS-1$

    /**
     * Each field's name is its key in the bundle, so renaming a field means renaming its key as
     * well.
     */
    public static String ArtifactLink_EXCEPTION_CREATING_FILE;

    public static String ArtifactLink_UNNAMED_ATTACHMENT_ENTRY;

    public static String AuditableClient_MISSING_PERMISSION;

    public static String ClientLinkDetectorHelper_RETRIEVE_PROJECT_AREAS;

    public static String ClientLinkDetectorHelper_UPDATE_WORK_ITEM_TYPES;

    /**
     * Used by ComponentConfigurationClient as the progress task name while configurations are
     * loaded.
     */
    public static String ComponentConfigurationClient_FETCHING_COMPONENT_CONFIGURATIONS;

    /**
     * Bound by ComponentConfigurationClient to the name of the configuration that was not found,
     * for its warning log.
     */
    public static String ComponentConfigurationClient_MISSING_CONFIGURATION;

    public static String QueryClient_DELETE_QUERY;

    public static String WorkItemClient_DELETE_ATTACHMENTS;

    public static String WorkItemClient_DELETE_WORK_ITEMS;

    public static String WorkItemClient_EVENT_DISPATCHER;

    public static String WorkItemClient_SHARED_WORKING_COPY_MANAGER;

    public static String WorkItemClient_SYNCHRONIZE_CONFIGURATION;

    public static String WorkItemInformationArtifactFactory_ID_SUMMARY;

    public static String WorkItemInformationArtifactFactory_NAME_PROJECTAREA;

    public static String WorkItemWorkingCopyImpl_READ_ONLY_WORKING_COPY_DIRTIED;

    public static String WorkItemWorkingCopyRegistry_SYSTEM_WORKING_COPY_MANAGER;

    public static String WorkItemWorkingCopyRegistry_SAVE_EXCEPTION;

    public static String WorkItemWorkingCopyRegistry_SAVE_PROBLEM;

    public static String WorkItemWorkingCopyRegistry_SAVE_PROBLEMS;

    public static String WorkItemWorkingCopyRegistry_SAVING_WORK_ITEM;

    public static String WorkItemWorkingCopyRegistry_DELETION_ERROR;

    public static String WorkItemWorkingCopyRegistry_WARNING_DELETED_WORK_ITEM;
    
    public static String ClientAttributeValueLabelProvider_APPROVALS_FORMAT;
    
    public static String ClientAttributeValueLabelProvider_APPROVALS_DESCRIPTOR_FORMAT;
    
    public static String ClientAttributeValueLabelProvider_APPROVALS_DESCRIPTOR_DUE_FORMAT;
    
    public static String ClientAttributeValueLabelProvider_APPROVALS_NO_CONTRIBUTOR;
    
    public static String ClientAttributeValueLabelProvider_COMMENTS_FORMAT;
    
    public static String ClientAttributeValueLabelProvider_COMMENTS_NO_CONTRIBUTOR;

    public static String ClientAttributeValueLabelProvider_NOT_AVAILABLE;

    public static String ClientAttributeValueLabelProvider_PUBLIC;

    public static String ClientAttributeValueLabelProvider_UNASSIGNED_LITERAL;

	static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class is used only through its static fields.
     */
    private Messages() {}
}
