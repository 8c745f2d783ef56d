// Stand-in for the work item common layer: the base of the auditable access (handles, cache, access contexts, development lines).
package com.ibm.team.workitem.common.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ItemProfile;

public abstract class AuditableCommon implements IAuditableCommon {

    private final ICommonServiceContext fServiceContext;
    private final AuditableCache fCache = new AuditableCache();

    public AuditableCommon(ICommonServiceContext serviceContext) {
        fServiceContext = serviceContext;
    }

    public ICommonServiceContext getServiceContext() {
        return fServiceContext;
    }

    public AuditableCache getCache() {
        return fCache;
    }

    public void addItemTypeCache(IItemType itemType, AuditableCache.PrimitiveCache cache) {
        fCache.addItemTypeCache(itemType, cache);
    }

    protected boolean isSet(int flags, int bit) {
        return (flags & bit) != 0;
    }

    public IAuditableHandle createAuditableHandle(IItemType itemType, UUID itemId, UUID stateId) {
        return (IAuditableHandle) itemType.createItemHandle(getOrigin(), itemId, stateId);
    }

    // Takes the given states into the cache; the answer is parallel to the argument (nulls stay).
    public <T extends IAuditable> List<T> update(List<T> auditables, IProgressMonitor monitor) throws TeamRepositoryException {
        for (T auditable : auditables) {
            if (auditable != null) {
                fCache.cache(auditable);
            }
        }
        return new ArrayList<T>(auditables);
    }

    public IDevelopmentLine findDefaultDevelopmentLine(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        IProjectArea area = resolveAuditable(projectArea, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), monitor);
        IDevelopmentLineHandle line = area != null ? area.getProjectDevelopmentLine() : null;
        return line != null ? resolveAuditable(line, ItemProfile.DEVELOPMENT_LINE_DEFAULT, monitor) : null;
    }

    // A context id is the item id of a project or team area, or the group context id of an access group.
    public Object resolveAccessContext(UUID contextId, IProgressMonitor monitor) {
        if (contextId == null || IContext.PUBLIC.equals(contextId)) {
            return contextId;
        }
        for (IItemType type : new IItemType[] { IProjectArea.ITEM_TYPE, ITeamArea.ITEM_TYPE }) {
            try {
                List<IAuditable> found = fetchCurrentAuditables(Collections.singletonList(createAuditableHandle(type, contextId, null)),
                        ItemProfile.createFullProfile(type), monitor);
                if (!found.isEmpty() && found.get(0) instanceof IProcessArea) {
                    return found.get(0);
                }
            } catch (TeamRepositoryException e) {
                // not a process area of this type (or not readable)
            }
        }
        try {
            IAccessGroup accessGroup = getAccessGroupForGroupContextId(contextId, monitor);
            if (accessGroup != null) {
                return accessGroup;
            }
        } catch (TeamRepositoryException e) {
            // not an access group (or not readable)
        }
        return contextId;
    }

    public abstract IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId, IProgressMonitor monitor) throws TeamRepositoryException;
}
