// Stand-in for the process common layer: a team area of a project area.
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.model.ProcessPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;

public interface ITeamArea extends IProcessArea, ITeamAreaHandle {

    IItemType ITEM_TYPE = ItemType.of(ProcessPackage.eINSTANCE.getTeamArea());

    void setProjectArea(IProjectAreaHandle projectArea);
}
