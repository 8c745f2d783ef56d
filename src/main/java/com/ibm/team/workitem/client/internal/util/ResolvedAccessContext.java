/*
 * Pairs an access context id with what it resolved to: a process area, an access group, or just
 * the id when resolution gives neither. resolveContext resolves an id through the auditable client
 * and picks a constructor by the result's type, while getDefaultContext derives a work item's
 * context from its category. Equality and hashing use only the context id.
 */
package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;

import org.eclipse.core.runtime.IProgressMonitor;

public class ResolvedAccessContext {

    /**
     * For a process area this is the area's item id; for an access group it is the group context
     * id.
     */
    private UUID fContext;
    /**
     * Holds the resolved process area or access group, or the UUID itself when unresolved, in
     * which case both isAccessGroup and isProcessArea return false.
     */
    private Object fElement;

    public ResolvedAccessContext(UUID context) {
        fContext= context;
        fElement= context; // unresolved: the element is the context id itself
    }

    public ResolvedAccessContext(IProcessArea processArea) {
        fContext = processArea.getItemId();
        fElement= processArea;
    }

    public ResolvedAccessContext(IAccessGroup accessGroup) {
        fContext= accessGroup.getGroupContextId();
        fElement= accessGroup;
    }
    
    public boolean isAccessGroup() {
        return fElement instanceof IAccessGroup;
    }

    public boolean isProcessArea() {
        return fElement instanceof IProcessArea;
    }
    
    public UUID getContextId() {
        return fContext;
    }
    
    public Object getElement() {
        return fElement;
    }
    
    /**
     * The public context is checked first, so it gets the public label even when an element is
     * attached; an unresolved id falls through to the unknown-context message with the id bound
     * in.
     */
    public String getLabel() {
        if (fContext.equals(IContext.PUBLIC)) {
            return Messages.ResolvedAccessContext_PUBLIC;
        }
        if (fElement instanceof IAccessGroup) {
            return ((IAccessGroup)fElement).getName();
        }
        if (fElement instanceof IProcessArea) {
            return ((IProcessArea)fElement).getName();
        }
        return NLS.bind(Messages.ResolvedAccessContext_UNKNOWN_CONTEXT, fContext);
    }

    /**
     * Only ids are compared, so an unresolved context equals a resolved one with the same id,
     * which keeps this consistent with hashCode.
     */
    public boolean equals(Object object) {
        if (object instanceof ResolvedAccessContext) {
            return (fContext.equals((((ResolvedAccessContext) object).getContextId())));
        }
        return false;
    }
    
    public int hashCode() {
        return fContext.hashCode();
    }

    /**
     * Any other result, including null, yields an unresolved context holding only the given id.
     */
    public static ResolvedAccessContext resolveContext(IAuditableCommon auditableCommon, UUID contextId, IProgressMonitor monitor) throws TeamRepositoryException {
        Object result= auditableCommon.resolveAccessContext(contextId, monitor);
        if (result instanceof IProcessArea) {
            return new ResolvedAccessContext((IProcessArea) result);
        }
        if (result instanceof IAccessGroup) {
            return new ResolvedAccessContext((IAccessGroup) result);
        }
        return new ResolvedAccessContext(contextId);
    }

    /**
     * If the work item's category has read access enabled, the context is the process area found
     * for the work item; otherwise it is the work item's project area.
     */
    public static ResolvedAccessContext getDefaultContext(IWorkItemCommon workItemCommon, IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException {
        IAuditableCommon auditableCommon = workItemCommon.getAuditableCommon();
        ICategoryHandle categoryHandle =workItem.getCategory();
        // The small profile is enough here because only the category's read-access flag is read.
        ICategory category= auditableCommon.resolveAuditable(categoryHandle, ICategory.SMALL_PROFILE, monitor);
        if (category.isReadAccessEnabled()) {
            IProcessAreaHandle processAreaHandle= workItemCommon.findProcessArea(workItem, monitor);
            IProcessArea processArea= auditableCommon.resolveAuditable(processAreaHandle, ItemProfile.PROCESS_AREA_DEFAULT, monitor);
            return new ResolvedAccessContext(processArea);
        }
        IProjectArea projectArea= auditableCommon.resolveAuditable(workItem.getProjectArea(), ItemProfile.PROJECT_AREA_DEFAULT, monitor);
        return new ResolvedAccessContext(projectArea);
    }

}
