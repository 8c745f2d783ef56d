// Stand-in for the process service on the server: lists process items, answers configuration data, saves process items.
package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessService {

    // the handles of all stored (not deleted) items of the type: project areas, access groups, process definitions
    IAuditableHandle[] findAllItems(IItemType itemType) throws TeamRepositoryException;

    // the project area's configuration data of the configuration point, null when it has none
    IProcessConfigurationData getProjectConfigurationData(IProjectAreaHandle projectArea, String configurationPointId) throws TeamRepositoryException;

    // stores a new state of each item and answers the stored states, in order
    IProcessItem[] save(IProcessItem[] items) throws TeamRepositoryException;
}
