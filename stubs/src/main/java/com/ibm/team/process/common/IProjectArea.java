// Stand-in for the process common layer: a project area (its development lines and team area hierarchy).
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.model.ProcessPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;

public interface IProjectArea extends IProcessArea, IProjectAreaHandle {

    IItemType ITEM_TYPE = ItemType.of(ProcessPackage.eINSTANCE.getProjectArea());

    boolean isInitialized();

    void setInitialized(boolean initialized);

    IDevelopmentLineHandle[] getDevelopmentLines();

    void addDevelopmentLine(IDevelopmentLineHandle developmentLine);

    IDevelopmentLineHandle getProjectDevelopmentLine();

    void setProjectDevelopmentLine(IDevelopmentLineHandle developmentLine);

    ITeamAreaHierarchy getTeamAreaHierarchy();

    void setTeamAreaHierarchy(ITeamAreaHierarchy hierarchy);
}
