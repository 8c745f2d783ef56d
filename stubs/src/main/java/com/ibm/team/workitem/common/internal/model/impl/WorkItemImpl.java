// Stand-in for the work item common model: work items (built-in attributes are features, custom ones state extension entries).
package com.ibm.team.workitem.common.internal.model.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.workitem.common.internal.model.AttributeChangedNotifier;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.internal.model.SetAttributeType;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;

public class WorkItemImpl extends AuditableImpl implements WorkItem {

    static {
        ModelPackage.eINSTANCE.getClass();
    }

    private static final String EXTENSIONS = "extensions"; //$NON-NLS-1$
    private static final String ITEM_EXTENSIONS = "itemExtensions"; //$NON-NLS-1$
    private static final String MULTI_ITEM_EXTENSIONS = "multiItemExtensions"; //$NON-NLS-1$

    private AttributeChangedNotifier fNotifier;

    public int getId() {
        Integer id = (Integer) get(ID_PROPERTY);
        return id != null ? id.intValue() : 0;
    }

    public String getWorkItemType() {
        return (String) get(TYPE_PROPERTY);
    }

    public XMLString getHTMLSummary() {
        return toXMLString((String) get(SUMMARY_PROPERTY));
    }

    public void setHTMLSummary(XMLString summary) {
        set(SUMMARY_PROPERTY, summary != null ? summary.getXMLText() : null);
    }

    public XMLString getHTMLDescription() {
        return toXMLString((String) get(DESCRIPTION_PROPERTY));
    }

    public void setHTMLDescription(XMLString description) {
        set(DESCRIPTION_PROPERTY, description != null ? description.getXMLText() : null);
    }

    @SuppressWarnings("unchecked")
    public Identifier<IState> getState2() {
        return (Identifier<IState>) AttributeTypes.getAttributeType("state").toValue(get(STATE_PROPERTY)); //$NON-NLS-1$
    }

    @SuppressWarnings("unchecked")
    public Identifier<IResolution> getResolution2() {
        return (Identifier<IResolution>) AttributeTypes.getAttributeType("resolution").toValue(get(RESOLUTION_PROPERTY)); //$NON-NLS-1$
    }

    private static XMLString toXMLString(String text) {
        return text != null ? XMLString.createFromXMLText(text) : null;
    }

    public IContributorHandle getCreator() {
        return (IContributorHandle) get(CREATOR_PROPERTY);
    }

    public void setCreator(IContributorHandle creator) {
        set(CREATOR_PROPERTY, creator);
    }

    public IContributorHandle getOwner() {
        return (IContributorHandle) get(OWNER_PROPERTY);
    }

    public void setOwner(IContributorHandle owner) {
        set(OWNER_PROPERTY, owner);
    }

    public IContributorHandle getResolver() {
        return (IContributorHandle) get(RESOLVER_PROPERTY);
    }

    public void setResolver(IContributorHandle resolver) {
        set(RESOLVER_PROPERTY, resolver);
    }

    public ICategoryHandle getCategory() {
        return (ICategoryHandle) get(CATEGORY_PROPERTY);
    }

    public IAuditableHandle getTarget() {
        return (IAuditableHandle) get(TARGET_PROPERTY);
    }

    public IDeliverableHandle getFoundIn() {
        return (IDeliverableHandle) get(FOUND_IN_PROPERTY);
    }

    public IProjectAreaHandle getProjectArea() {
        return (IProjectAreaHandle) get(PROJECT_AREA_PROPERTY);
    }

    public void setProjectArea(IProjectAreaHandle projectArea) {
        set(PROJECT_AREA_PROPERTY, projectArea);
    }

    @SuppressWarnings("unchecked")
    public List<String> getTags2() {
        return (List<String>) AttributeTypes.getAttributeType("tags").toValue(get(TAGS_PROPERTY)); //$NON-NLS-1$
    }

    public IComments getComments() {
        return new IComments() {
            public IComment[] getContents() {
                List<IComment> comments = list(COMMENTS_PROPERTY);
                return comments.toArray(new IComment[comments.size()]);
            }
        };
    }

    public List<IAttributeHandle> getCustomAttributes() {
        return list(CUSTOM_ATTRIBUTES_PROPERTY);
    }

    public boolean hasAttribute(IAttribute attribute) {
        if (eClass().getEStructuralFeature(attribute.getIdentifier()) != null) {
            return true;
        }
        for (IAttributeHandle custom : getCustomAttributes()) {
            if (custom.sameItemId(attribute)) {
                return true;
            }
        }
        // an item that holds a value for an attribute carries it
        return findEntry(attribute.getIdentifier()) != null;
    }

    public boolean isAttributeSet(IAttribute attribute) {
        return isAttributeSet(attribute.getIdentifier());
    }

    public boolean isAttributeSet(String attributeIdentifier) {
        if (eClass().getEStructuralFeature(attributeIdentifier) != null) {
            return isSet(attributeIdentifier);
        }
        return findEntry(attributeIdentifier) != null;
    }

    public Object getValue(IAttribute attribute) {
        String identifier = attribute.getIdentifier();
        Object stored;
        if (eClass().getEStructuralFeature(identifier) != null) {
            stored = get(identifier);
        } else {
            StateExtensionEntryImpl entry = findEntry(identifier);
            stored = entry != null ? entry.getValue() : null;
        }
        AttributeType type = AttributeTypes.getAttributeType(attribute.getAttributeType());
        return type != null ? type.toValue(stored) : stored;
    }

    public void setValue(IAttribute attribute, Object value) {
        String identifier = attribute.getIdentifier();
        AttributeType type = AttributeTypes.getAttributeType(attribute.getAttributeType());
        Object stored = type != null ? type.toStored(value) : value;
        EStructuralFeature feature = eClass().getEStructuralFeature(identifier);
        if (feature != null) {
            if (feature.isMany()) {
                List<Object> list = list(identifier);
                list.clear();
                if (stored != null) {
                    list.addAll(new ArrayList<Object>((List<?>) stored));
                }
            } else {
                set(identifier, stored);
            }
            return;
        }
        checkMutable();
        StateExtensionEntryImpl entry = findEntry(identifier);
        if (entry == null) {
            EClass entryClass = getEntryClass(type);
            entry = (StateExtensionEntryImpl) EcoreUtil.create(entryClass);
            entry.setKey(identifier);
            entry.setValue(stored);
            list(getMapProperty(entryClass)).add(entry);
        } else {
            entry.setValue(stored);
        }
    }

    private StateExtensionEntryImpl findEntry(String key) {
        for (String property : WORKITEM_CUSTOM_ATTRIBUTE_PROPERTIES) {
            if (isSet(property)) {
                for (Object object : list(property)) {
                    StateExtensionEntryImpl entry = (StateExtensionEntryImpl) object;
                    if (key.equals(entry.getKey())) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    private static EClass getEntryClass(AttributeType type) {
        if (type instanceof SetAttributeType) {
            return ModelPackage.eINSTANCE.getItemExtensionEntry();
        }
        String contained = type != null ? AttributeTypes.getContainedType(type.getIdentifier()) : null;
        if (contained != null && AttributeTypes.getAttributeType(contained) instanceof SetAttributeType) {
            return ModelPackage.eINSTANCE.getMultiItemExtensionEntry();
        }
        return ModelPackage.eINSTANCE.getExtensionEntry();
    }

    private static String getMapProperty(EClass entryClass) {
        if (entryClass == ModelPackage.eINSTANCE.getItemExtensionEntry()) {
            return ITEM_EXTENSIONS;
        }
        return entryClass == ModelPackage.eINSTANCE.getMultiItemExtensionEntry() ? MULTI_ITEM_EXTENSIONS : EXTENSIONS;
    }

    public boolean isComplete() {
        return FULL_PROFILE.isMatched(this);
    }

    public void setAttributeChangedNotifier(AttributeChangedNotifier notifier) {
        fNotifier = notifier;
    }

    /** The notifier of a registered working copy, told of changes EMF does not report (references). */
    public AttributeChangedNotifier getAttributeChangedNotifier() {
        return fNotifier;
    }

    @Override
    public void setWorkingCopyPredecessor(UUID predecessor) {
        if (fNotifier != null) {
            fNotifier.validateWorkingCopyPredecessor(this, predecessor);
        }
        super.setWorkingCopyPredecessor(predecessor);
    }
}
