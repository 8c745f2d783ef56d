// Stand-in for the process common layer: a file attached to a project area's process (a path and a content).
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.model.ProcessPackage;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;

public interface IProcessAttachment extends IProcessItem {

    IItemType ITEM_TYPE = ItemType.of(ProcessPackage.eINSTANCE.getProcessAttachment());

    String getPath();

    IProjectAreaHandle getProjectArea();

    IContent getContent();
}
