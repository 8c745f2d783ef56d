// Stand-in for the work item common model: a work item type of a project area (defined by its process configuration).
package com.ibm.team.workitem.common.model;

import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IWorkItemType {

    String getIdentifier();

    String getDisplayName();

    String getCategory();

    IProjectAreaHandle getProjectArea();

    List<String> getAliases();
}
