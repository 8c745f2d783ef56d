// Stand-in for the work item common model: the work item EMF package, built programmatically.
package com.ibm.team.workitem.common.internal.model;

import static com.ibm.team.repository.common.model.impl.ModelPackages.attribute;
import static com.ibm.team.repository.common.model.impl.ModelPackages.attributes;
import static com.ibm.team.repository.common.model.impl.ModelPackages.eClass;
import static com.ibm.team.repository.common.model.impl.ModelPackages.newPackage;
import static com.ibm.team.repository.common.model.impl.ModelPackages.reference;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.workitem.common.internal.model.impl.ApprovalDescriptorImpl;
import com.ibm.team.workitem.common.internal.model.impl.ApprovalImpl;
import com.ibm.team.workitem.common.internal.model.impl.AttachmentImpl;
import com.ibm.team.workitem.common.internal.model.impl.AttributeImpl;
import com.ibm.team.workitem.common.internal.model.impl.CategoryImpl;
import com.ibm.team.workitem.common.internal.model.impl.CommentImpl;
import com.ibm.team.workitem.common.internal.model.impl.DeliverableImpl;
import com.ibm.team.workitem.common.internal.model.impl.StateExtensionEntryImpl;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;

/**
 * Unlike an EMF-generated package, which is an interface that itself extends EPackage, this stub
 * is a final class that builds its own EPackage by hand in the constructor and keeps it private,
 * so callers can reach only the classes and features its getters return.
 */
public final class ModelPackage {

    public static final String eNS_URI = "com.ibm.team.workitem"; //$NON-NLS-1$
    public static final ModelPackage eINSTANCE = new ModelPackage();

    private final EPackage fPackage;
    private final EClass fWorkItem;
    private final EClass fAttachment;
    private final EClass fAttribute;
    private final EClass fCategory;
    private final EClass fDeliverable;
    private final EClass fExtensionEntry;
    private final EClass fItemExtensionEntry;
    private final EClass fMultiItemExtensionEntry;

    private ModelPackage() {
        RepositoryPackage repository = RepositoryPackage.eINSTANCE;
        EClass itemHandle = repository.getItemHandle();
        EClass contributor = repository.getContributor();
        fPackage = newPackage("workitem", eNS_URI); //$NON-NLS-1$

        EClass comment = eClass(fPackage, "Comment", CommentImpl.class, repository.getHelper()); //$NON-NLS-1$
        attribute(comment, "content", String.class); //$NON-NLS-1$
        reference(comment, "creator", contributor, false, false); //$NON-NLS-1$
        attribute(comment, "creationDate", Timestamp.class); //$NON-NLS-1$

        EClass approvalDescriptor = eClass(fPackage, "ApprovalDescriptor", ApprovalDescriptorImpl.class, repository.getHelper()); //$NON-NLS-1$
        attribute(approvalDescriptor, "id", int.class); //$NON-NLS-1$
        attribute(approvalDescriptor, "name", String.class); //$NON-NLS-1$
        attribute(approvalDescriptor, "typeIdentifier", String.class); //$NON-NLS-1$
        attribute(approvalDescriptor, "dueDate", Timestamp.class); //$NON-NLS-1$

        EClass approval = eClass(fPackage, "Approval", ApprovalImpl.class, repository.getHelper()); //$NON-NLS-1$
        attribute(approval, "descriptorId", int.class); //$NON-NLS-1$
        reference(approval, "approver", contributor, false, false); //$NON-NLS-1$
        attribute(approval, "stateIdentifier", String.class); //$NON-NLS-1$
        attribute(approval, "stateDate", Timestamp.class); //$NON-NLS-1$

        fExtensionEntry = eClass(fPackage, "ExtensionEntry", StateExtensionEntryImpl.class); //$NON-NLS-1$
        attribute(fExtensionEntry, "key", String.class); //$NON-NLS-1$
        attribute(fExtensionEntry, "value", Object.class); //$NON-NLS-1$
        fItemExtensionEntry = eClass(fPackage, "ItemExtensionEntry", StateExtensionEntryImpl.class); //$NON-NLS-1$
        attribute(fItemExtensionEntry, "key", String.class); //$NON-NLS-1$
        reference(fItemExtensionEntry, "value", itemHandle, false, false); //$NON-NLS-1$
        fMultiItemExtensionEntry = eClass(fPackage, "MultiItemExtensionEntry", StateExtensionEntryImpl.class); //$NON-NLS-1$
        attribute(fMultiItemExtensionEntry, "key", String.class); //$NON-NLS-1$
        reference(fMultiItemExtensionEntry, "value", itemHandle, false, true); //$NON-NLS-1$

        fCategory = eClass(fPackage, "Category", CategoryImpl.class, repository.getAuditable()); //$NON-NLS-1$
        attribute(fCategory, "name", String.class); //$NON-NLS-1$
        attribute(fCategory, "hierarchicalName", String.class); //$NON-NLS-1$
        reference(fCategory, "projectArea", itemHandle, false, false); //$NON-NLS-1$
        attribute(fCategory, "archived", boolean.class); //$NON-NLS-1$
        attribute(fCategory, "readAccessEnabled", boolean.class); //$NON-NLS-1$
        reference(fCategory, "defaultTeamArea", itemHandle, false, false); //$NON-NLS-1$

        fDeliverable = eClass(fPackage, "Deliverable", DeliverableImpl.class, repository.getAuditable()); //$NON-NLS-1$
        attribute(fDeliverable, "name", String.class); //$NON-NLS-1$
        attribute(fDeliverable, "description", String.class); //$NON-NLS-1$
        reference(fDeliverable, "projectArea", itemHandle, false, false); //$NON-NLS-1$
        attribute(fDeliverable, "creationDate", Timestamp.class); //$NON-NLS-1$
        attribute(fDeliverable, "archived", boolean.class); //$NON-NLS-1$

        fAttribute = eClass(fPackage, "Attribute", AttributeImpl.class, repository.getAuditable()); //$NON-NLS-1$
        attribute(fAttribute, "identifier", String.class); //$NON-NLS-1$
        attribute(fAttribute, "displayName", String.class); //$NON-NLS-1$
        attribute(fAttribute, "attributeType", String.class); //$NON-NLS-1$
        reference(fAttribute, "projectArea", itemHandle, false, false); //$NON-NLS-1$
        reference(fAttribute, "dependencies", fAttribute, false, true); //$NON-NLS-1$
        attributes(fAttribute, "calculatedValues", String.class); //$NON-NLS-1$

        fAttachment = eClass(fPackage, "Attachment", AttachmentImpl.class, repository.getAuditable()); //$NON-NLS-1$
        attribute(fAttachment, "id", int.class); //$NON-NLS-1$
        attribute(fAttachment, "name", String.class); //$NON-NLS-1$
        attribute(fAttachment, "description", String.class); //$NON-NLS-1$
        attribute(fAttachment, "content", IContent.class); //$NON-NLS-1$
        reference(fAttachment, "creator", contributor, false, false); //$NON-NLS-1$
        attribute(fAttachment, "creationDate", Timestamp.class); //$NON-NLS-1$
        reference(fAttachment, "projectArea", itemHandle, false, false); //$NON-NLS-1$

        fWorkItem = eClass(fPackage, "WorkItem", WorkItemImpl.class, repository.getAuditable()); //$NON-NLS-1$
        attribute(fWorkItem, "id", int.class); //$NON-NLS-1$
        attribute(fWorkItem, "workItemType", String.class); //$NON-NLS-1$
        attribute(fWorkItem, "summary", String.class); //$NON-NLS-1$
        attribute(fWorkItem, "description", String.class); //$NON-NLS-1$
        attribute(fWorkItem, "internalState", String.class); //$NON-NLS-1$
        attribute(fWorkItem, "internalResolution", String.class); //$NON-NLS-1$
        attribute(fWorkItem, "internalSeverity", String.class); //$NON-NLS-1$
        attribute(fWorkItem, "internalPriority", String.class); //$NON-NLS-1$
        attribute(fWorkItem, "internalTags", String.class); //$NON-NLS-1$
        reference(fWorkItem, "creator", contributor, false, false); //$NON-NLS-1$
        attribute(fWorkItem, "creationDate", Timestamp.class); //$NON-NLS-1$
        reference(fWorkItem, "owner", contributor, false, false); //$NON-NLS-1$
        reference(fWorkItem, "resolver", contributor, false, false); //$NON-NLS-1$
        attribute(fWorkItem, "resolutionDate", Timestamp.class); //$NON-NLS-1$
        reference(fWorkItem, "category", fCategory, false, false); //$NON-NLS-1$
        reference(fWorkItem, "target", itemHandle, false, false); //$NON-NLS-1$
        reference(fWorkItem, "foundIn", fDeliverable, false, false); //$NON-NLS-1$
        reference(fWorkItem, "projectArea", itemHandle, false, false); //$NON-NLS-1$
        attribute(fWorkItem, "dueDate", Timestamp.class); //$NON-NLS-1$
        attribute(fWorkItem, "duration", long.class); //$NON-NLS-1$
        attribute(fWorkItem, "workflowSurrogate", String.class); //$NON-NLS-1$
        reference(fWorkItem, "internalSubscriptions", contributor, false, true); //$NON-NLS-1$
        reference(fWorkItem, "internalComments", comment, true, true); //$NON-NLS-1$
        reference(fWorkItem, "internalApprovalDescriptors", approvalDescriptor, true, true); //$NON-NLS-1$
        reference(fWorkItem, "internalApprovals", approval, true, true); //$NON-NLS-1$
        reference(fWorkItem, "customAttributes", fAttribute, false, true); //$NON-NLS-1$
        reference(fWorkItem, "extensions", fExtensionEntry, true, true); //$NON-NLS-1$
        reference(fWorkItem, "itemExtensions", fItemExtensionEntry, true, true); //$NON-NLS-1$
        reference(fWorkItem, "multiItemExtensions", fMultiItemExtensionEntry, true, true); //$NON-NLS-1$
    }

    public EClass getWorkItem() {
        return fWorkItem;
    }

    public EClass getAttachment() {
        return fAttachment;
    }

    public EClass getAttribute() {
        return fAttribute;
    }

    public EClass getCategory() {
        return fCategory;
    }

    public EClass getDeliverable() {
        return fDeliverable;
    }

    public EClass getExtensionEntry() {
        return fExtensionEntry;
    }

    public EClass getItemExtensionEntry() {
        return fItemExtensionEntry;
    }

    public EClass getMultiItemExtensionEntry() {
        return fMultiItemExtensionEntry;
    }

    public EReference getWorkItem_InternalComments() {
        return (EReference) fWorkItem.getEStructuralFeature("internalComments"); //$NON-NLS-1$
    }

    public EReference getWorkItem_InternalApprovals() {
        return (EReference) fWorkItem.getEStructuralFeature("internalApprovals"); //$NON-NLS-1$
    }

    public EReference getWorkItem_InternalApprovalDescriptors() {
        return (EReference) fWorkItem.getEStructuralFeature("internalApprovalDescriptors"); //$NON-NLS-1$
    }

    public EReference getWorkItem_MultiItemExtensions() {
        return (EReference) fWorkItem.getEStructuralFeature("multiItemExtensions"); //$NON-NLS-1$
    }

    public EAttribute getWorkItem_InternalState() {
        return (EAttribute) fWorkItem.getEStructuralFeature("internalState"); //$NON-NLS-1$
    }
}
