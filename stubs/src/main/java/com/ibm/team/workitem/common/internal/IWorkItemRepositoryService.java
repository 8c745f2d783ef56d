// Stand-in for the work item common layer: the server's work item service.
package com.ibm.team.workitem.common.internal;

import java.io.IOException;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

public interface IWorkItemRepositoryService {

    MultiSaveResultDTO save(MultiSaveParameterDTO parameter) throws TeamRepositoryException;

    StatusResultDTO[] deleteWorkItems(IWorkItemHandle[] workItems) throws TeamRepositoryException;

    void deleteAttachments(IAttachmentHandle[] attachments) throws TeamRepositoryException;

    IAuditable fetchNewer(IAuditableHandle handle, String[] properties) throws TeamRepositoryException;

    IAuditable[] fetchAnyNewer(IAuditableHandle[] handles, String[] properties) throws TeamRepositoryException;

    MultiSaveResultDTO updateWorkItemAttributes(IWorkItemHandle[] workItems) throws TeamRepositoryException;

    String getAttachmentContentInfo(UUID uuid) throws TeamRepositoryException, IOException;

    String getConfigurationManagementUriByLinkType(String projectAreaItemId, String itemId, String linkTypeId) throws TeamRepositoryException;

    String[] getConfigurationUrisForWorkItemForLinkTypes(String projectAreaItemId, String itemId, String[] linkTypeIds)
            throws TeamRepositoryException;

    boolean hasOSLCLinkTypeMappings(IProjectAreaHandle projectArea) throws TeamRepositoryException;

    boolean isUseUserSelectedConfigurationContextEnabled(IProjectAreaHandle projectArea) throws TeamRepositoryException;
}
