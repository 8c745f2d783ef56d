// Stand-in for the work item common model: the EMF implementation of work item attributes.
package com.ibm.team.workitem.common.internal.model.impl;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.AdapterManagerFactory;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.internal.model.WorkItemCommonPlugin;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;

public class AttributeImpl extends AuditableImpl implements IAttribute {

    static {
        ModelPackage.eINSTANCE.getClass();
    }

    public String getIdentifier() {
        return (String) get("identifier"); //$NON-NLS-1$
    }

    public String getAttributeType() {
        return (String) get("attributeType"); //$NON-NLS-1$
    }

    public IProjectAreaHandle getProjectArea() {
        return (IProjectAreaHandle) get("projectArea"); //$NON-NLS-1$
    }

    public List<IAttributeHandle> getDependencies() {
        return list("dependencies"); //$NON-NLS-1$
    }

    // A calculated attribute (rules "<value of its first dependency>=<value>") takes the value its rule gives, else its own value.
    public Object getValue(IAuditableCommon auditableCommon, IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException {
        List<String> rules = list("calculatedValues"); //$NON-NLS-1$
        if (!rules.isEmpty()) {
            Object value = workItem.getValue(auditableCommon.resolveAuditable(getDependencies().get(0), FULL_PROFILE, monitor));
            String key = (value instanceof Identifier ? ((Identifier<?>) value).getStringIdentifier() : value) + "="; //$NON-NLS-1$
            for (String rule : rules) {
                if (rule.startsWith(key)) {
                    AttributeType type = AttributeTypes.getAttributeType(getAttributeType());
                    return type != null ? type.toValue(rule.substring(key.length())) : rule.substring(key.length());
                }
            }
        }
        return workItem.getValue(this);
    }

    /** The value of an unassigned attribute: the unassigned user, the null literal of an enumeration, or null. */
    public Object getNullValue(IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
        if ("contributor".equals(getAttributeType())) { //$NON-NLS-1$
            return auditableCommon.createAuditableHandle(IContributor.ITEM_TYPE, DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
        }
        if (AttributeTypes.isEnumerationAttributeType(getAttributeType())) {
            IWorkItemCommon workItemCommon = (IWorkItemCommon) AdapterManagerFactory.getAdapterManager().loadAdapter(auditableCommon.getOrigin(),
                    IWorkItemCommon.class.getName());
            IEnumeration<? extends ILiteral> enumeration = workItemCommon != null ? workItemCommon.resolveEnumeration(this, monitor) : null;
            ILiteral nullLiteral = enumeration != null ? enumeration.findNullEnumerationLiteral() : null;
            return nullLiteral != null ? nullLiteral.getIdentifier2() : null;
        }
        return null;
    }

    public IStatus validate(IAuditableCommon auditableCommon, IWorkItem workItem, IProgressMonitor monitor) {
        AttributeType type = AttributeTypes.getAttributeType(getAttributeType());
        Object value = workItem.getValue(this);
        if (type == null || type.isValid(value)) {
            return Status.OK_STATUS;
        }
        return new Status(IStatus.ERROR, WorkItemCommonPlugin.PLUGIN_ID, "The value of '" + getIdentifier() + "' is not of type '" //$NON-NLS-1$ //$NON-NLS-2$
                + getAttributeType() + "': " + value); //$NON-NLS-1$
    }
}
