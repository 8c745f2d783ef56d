// Stand-in for the work item common model: the built-in attributes (work item properties) and their types; ids are the identifiers.
package com.ibm.team.workitem.common.internal.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;

public class WorkItemAttributes {

    /** Built-in attribute identifier (= work item property) -> attribute type id, for the attributes a project area defines. */
    public static final Map<String, String> BUILT_IN_ATTRIBUTE_TYPES;

    static {
        Map<String, String> types = new LinkedHashMap<String, String>();
        types.put(IWorkItem.ID_PROPERTY, "integer"); //$NON-NLS-1$
        types.put(IWorkItem.TYPE_PROPERTY, "type"); //$NON-NLS-1$
        types.put(IWorkItem.SUMMARY_PROPERTY, "mediumHtml"); //$NON-NLS-1$
        types.put(IWorkItem.DESCRIPTION_PROPERTY, "html"); //$NON-NLS-1$
        types.put(IWorkItem.STATE_PROPERTY, "state"); //$NON-NLS-1$
        types.put(IWorkItem.RESOLUTION_PROPERTY, "resolution"); //$NON-NLS-1$
        types.put(IWorkItem.SEVERITY_PROPERTY, "severity"); //$NON-NLS-1$
        types.put(IWorkItem.PRIORITY_PROPERTY, "priority"); //$NON-NLS-1$
        types.put(IWorkItem.TAGS_PROPERTY, "tags"); //$NON-NLS-1$
        types.put(IWorkItem.CREATOR_PROPERTY, "contributor"); //$NON-NLS-1$
        types.put(IWorkItem.CREATION_DATE_PROPERTY, "timestamp"); //$NON-NLS-1$
        types.put(IWorkItem.OWNER_PROPERTY, "contributor"); //$NON-NLS-1$
        types.put(IWorkItem.RESOLVER_PROPERTY, "contributor"); //$NON-NLS-1$
        types.put(IWorkItem.RESOLUTION_DATE_PROPERTY, "timestamp"); //$NON-NLS-1$
        types.put(IWorkItem.CATEGORY_PROPERTY, "category"); //$NON-NLS-1$
        types.put(IWorkItem.TARGET_PROPERTY, "interval"); //$NON-NLS-1$
        types.put(IWorkItem.FOUND_IN_PROPERTY, "deliverable"); //$NON-NLS-1$
        types.put(IWorkItem.PROJECT_AREA_PROPERTY, "projectArea"); //$NON-NLS-1$
        types.put(IWorkItem.DUE_DATE_PROPERTY, "timestamp"); //$NON-NLS-1$
        types.put(IWorkItem.DURATION_PROPERTY, "duration"); //$NON-NLS-1$
        types.put(IWorkItem.SUBSCRIPTIONS_PROPERTY, "contributorList"); //$NON-NLS-1$
        types.put(IWorkItem.COMMENTS_PROPERTY, "comments"); //$NON-NLS-1$
        types.put(IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY, "approvalDescriptors"); //$NON-NLS-1$
        types.put(IWorkItem.APPROVALS_PROPERTY, "approvals"); //$NON-NLS-1$
        types.put(IItem.MODIFIED_PROPERTY, "timestamp"); //$NON-NLS-1$
        types.put(IItem.MODIFIED_BY_PROPERTY, "contributor"); //$NON-NLS-1$
        types.put(IItem.CONTEXT_ID_PROPERTY, "uuid"); //$NON-NLS-1$
        BUILT_IN_ATTRIBUTE_TYPES = Collections.unmodifiableMap(types);
    }

    private WorkItemAttributes() {
    }

    public static String getAttributeId(Identifier<IAttribute> identifier) {
        return identifier.getStringIdentifier();
    }
}
