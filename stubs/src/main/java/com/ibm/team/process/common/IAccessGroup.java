// Stand-in for the process common layer: an access group (a named read-access context).
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.model.ProcessPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.ItemType;

public interface IAccessGroup extends IProcessItem {

    IItemType ITEM_TYPE = ItemType.of(ProcessPackage.eINSTANCE.getAccessGroup());

    String getName();

    UUID getGroupContextId();
}
