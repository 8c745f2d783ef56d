// Stand-in for the work item common layer: access to auditable items (resolve, cache, process) shared by client and server.
package com.ibm.team.workitem.common;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.icu.util.ULocale;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.ItemProfile;

public interface IAuditableCommon {

    <T extends IAuditable> T resolveAuditable(IAuditableHandle handle, ItemProfile<T> profile, IProgressMonitor monitor) throws TeamRepositoryException;

    <T extends IAuditable> List<T> resolveAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor)
            throws TeamRepositoryException;

    <T extends IAuditable> List<T> resolveAuditablesPermissionAware(List<? extends IAuditableHandle> handles, ItemProfile<T> profile,
            IProgressMonitor monitor) throws TeamRepositoryException;

    <T extends IAuditable> List<T> fetchCurrentAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor)
            throws TeamRepositoryException;

    <T extends IAuditable> T findCachedAuditable(IAuditableHandle handle, ItemProfile<T> profile);

    <T extends IAuditable> List<T> findAllCachedAuditables(ItemProfile<T> profile);

    IAuditableHandle createAuditableHandle(IItemType itemType, UUID itemId, UUID stateId);

    IContributorHandle getUser();

    List<ULocale> getUserLocales();

    Object getOrigin();

    String getRepositoryURI();

    IAuditableCommonProcess getProcess(IProcessAreaHandle processArea, IProgressMonitor monitor) throws TeamRepositoryException;

    IDevelopmentLine getDevelopmentLine(ITeamAreaHandle teamArea, IProgressMonitor monitor) throws TeamRepositoryException;

    IDevelopmentLine findDefaultDevelopmentLine(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException;

    // answers the process area or access group of the context, or the context id itself when it is neither
    Object resolveAccessContext(UUID contextId, IProgressMonitor monitor);
}
