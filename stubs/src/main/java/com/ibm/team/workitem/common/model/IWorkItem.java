// Stand-in for the work item common model: a work item state (property names are the EMF feature names).
package com.ibm.team.workitem.common.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;
import com.ibm.team.workitem.common.internal.model.AttributeChangedNotifier;
import com.ibm.team.workitem.common.internal.model.ModelPackage;

public interface IWorkItem extends IAuditable, IWorkItemHandle {

    IItemType ITEM_TYPE = ItemType.of(ModelPackage.eINSTANCE.getWorkItem());

    String ID_PROPERTY = "id"; //$NON-NLS-1$
    String TYPE_PROPERTY = "workItemType"; //$NON-NLS-1$
    String SUMMARY_PROPERTY = "summary"; //$NON-NLS-1$
    String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$
    String STATE_PROPERTY = "internalState"; //$NON-NLS-1$
    String RESOLUTION_PROPERTY = "internalResolution"; //$NON-NLS-1$
    String SEVERITY_PROPERTY = "internalSeverity"; //$NON-NLS-1$
    String PRIORITY_PROPERTY = "internalPriority"; //$NON-NLS-1$
    String TAGS_PROPERTY = "internalTags"; //$NON-NLS-1$
    String CREATOR_PROPERTY = "creator"; //$NON-NLS-1$
    String CREATION_DATE_PROPERTY = "creationDate"; //$NON-NLS-1$
    String OWNER_PROPERTY = "owner"; //$NON-NLS-1$
    String RESOLVER_PROPERTY = "resolver"; //$NON-NLS-1$
    String RESOLUTION_DATE_PROPERTY = "resolutionDate"; //$NON-NLS-1$
    String CATEGORY_PROPERTY = "category"; //$NON-NLS-1$
    String TARGET_PROPERTY = "target"; //$NON-NLS-1$
    String FOUND_IN_PROPERTY = "foundIn"; //$NON-NLS-1$
    String PROJECT_AREA_PROPERTY = "projectArea"; //$NON-NLS-1$
    String DUE_DATE_PROPERTY = "dueDate"; //$NON-NLS-1$
    String DURATION_PROPERTY = "duration"; //$NON-NLS-1$
    String WORKFLOW_SURROGATE_PROPERTY = "workflowSurrogate"; //$NON-NLS-1$
    String SUBSCRIPTIONS_PROPERTY = "internalSubscriptions"; //$NON-NLS-1$
    String COMMENTS_PROPERTY = "internalComments"; //$NON-NLS-1$
    String APPROVAL_DESCRIPTORS_PROPERTY = "internalApprovalDescriptors"; //$NON-NLS-1$
    String APPROVALS_PROPERTY = "internalApprovals"; //$NON-NLS-1$
    String CUSTOM_ATTRIBUTES_PROPERTY = "customAttributes"; //$NON-NLS-1$

    /** The state extension features (maps of attribute id to value) declared on the work item. */
    Collection<String> WORKITEM_CUSTOM_ATTRIBUTE_PROPERTIES = Collections.unmodifiableList(Arrays.asList("extensions", "itemExtensions", //$NON-NLS-1$ //$NON-NLS-2$
            "multiItemExtensions")); //$NON-NLS-1$

    /** The properties holding custom attributes: their list and the state extension features. */
    Collection<String> CUSTOM_ATTRIBUTE_PROPERTIES = Collections.unmodifiableList(Arrays.asList(CUSTOM_ATTRIBUTES_PROPERTY, "extensions", //$NON-NLS-1$
            "itemExtensions", "multiItemExtensions")); //$NON-NLS-1$ //$NON-NLS-2$

    ItemProfile<IWorkItem> SMALL_PROFILE = ItemProfile.createProfile(ITEM_TYPE, ID_PROPERTY, SUMMARY_PROPERTY, TYPE_PROPERTY, PROJECT_AREA_PROPERTY);
    ItemProfile<IWorkItem> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

    int getId();

    String getWorkItemType();

    XMLString getHTMLSummary();

    void setHTMLSummary(XMLString summary);

    XMLString getHTMLDescription();

    void setHTMLDescription(XMLString description);

    Identifier<IState> getState2();

    Identifier<IResolution> getResolution2();

    IContributorHandle getCreator();

    void setCreator(IContributorHandle creator);

    IContributorHandle getOwner();

    void setOwner(IContributorHandle owner);

    IContributorHandle getResolver();

    ICategoryHandle getCategory();

    IAuditableHandle getTarget();

    IProjectAreaHandle getProjectArea();

    List<String> getTags2();

    IComments getComments();

    List<IAttributeHandle> getCustomAttributes();

    boolean hasAttribute(IAttribute attribute);

    boolean isAttributeSet(IAttribute attribute);

    Object getValue(IAttribute attribute);

    void setValue(IAttribute attribute, Object value);

    boolean isComplete();

    void setAttributeChangedNotifier(AttributeChangedNotifier notifier);
}
