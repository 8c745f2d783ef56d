// Stand-in for the process common layer: a project or team area (name, project area, members).
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IContributorHandle;

public interface IProcessArea extends IProcessItem, IProcessAreaHandle {

    String getName();

    void setName(String name);

    // the project area itself for a project area
    IProjectAreaHandle getProjectArea();

    IContributorHandle[] getMembers();

    void addMember(IContributorHandle member);
}
