// Stand-in for the process common layer: a process definition (template) of project areas.
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.model.ProcessPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;

public interface IProcessDefinition extends IProcessItem {

    IItemType ITEM_TYPE = ItemType.of(ProcessPackage.eINSTANCE.getProcessDefinition());

    String getProcessId();

    String getName();
}
