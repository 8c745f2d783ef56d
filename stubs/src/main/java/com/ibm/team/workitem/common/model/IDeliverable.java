// Stand-in for the work item common model: a deliverable (a release a work item is found in).
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;
import com.ibm.team.workitem.common.internal.model.ModelPackage;

public interface IDeliverable extends IAuditable, IDeliverableHandle {

    IItemType ITEM_TYPE = ItemType.of(ModelPackage.eINSTANCE.getDeliverable());

    String NAME_PROPERTY = "name"; //$NON-NLS-1$

    String getName();
}
