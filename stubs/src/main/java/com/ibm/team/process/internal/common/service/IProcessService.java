// Stand-in for the process service on the server: lists process items, answers configuration data, roles, permissions and advisors, saves process items.
package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessService {

    // the handles of all stored (not deleted) items of the type that the logged-in user may read
    IAuditableHandle[] findAllItems(IItemType itemType) throws TeamRepositoryException;

    // the project area's configuration data of the configuration point, null when it has none
    IProcessConfigurationData getProjectConfigurationData(IProjectAreaHandle projectArea, String configurationPointId) throws TeamRepositoryException;

    // the roles defined in the process area's project area
    IRole[] getRoles(IProcessAreaHandle processArea) throws TeamRepositoryException;

    // the roles assigned to the contributor in the process area, in the order of their definition
    IRole[] getContributorRoles(IContributorHandle contributor, IProcessAreaHandle processArea) throws TeamRepositoryException;

    // the actions of the operation that the contributor's roles in the process area permit
    String[] getPermittedActions(IContributorHandle contributor, IProcessAreaHandle processArea, String operationId) throws TeamRepositoryException;

    // the <advisor> elements for the operation: those of the process area, else those of its project area
    IProcessConfigurationElement[] getAdvisors(IProcessAreaHandle processArea, String operationId) throws TeamRepositoryException;

    // stores a new state of each item and answers the stored states, in order
    IProcessItem[] save(IProcessItem[] items) throws TeamRepositoryException;
}
