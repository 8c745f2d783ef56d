// Stand-in for the work item common layer: the server's work item history service.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

public interface IWorkItemHistoryService {

    ChangeLogDTO[] computeHistoryWithConfigContext2(IWorkItemHandle workItem, boolean includeLinkHistory, String configContext)
            throws TeamRepositoryException;

    ChangeLogDTO[] computePartialHistory(IWorkItemHandle workItem, UUID from) throws TeamRepositoryException;

    boolean isAutoLinkArchivingEnabled() throws TeamRepositoryException;
}
