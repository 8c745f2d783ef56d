// Stand-in for the work item common model: a category (filed against), named hierarchically "parent/child".
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;
import com.ibm.team.workitem.common.internal.model.ModelPackage;

public interface ICategory extends IAuditable, ICategoryHandle {

    IItemType ITEM_TYPE = ItemType.of(ModelPackage.eINSTANCE.getCategory());

    String NAME_PROPERTY = "name"; //$NON-NLS-1$
    String HIERARCHICAL_NAME_PROPERTY = "hierarchicalName"; //$NON-NLS-1$
    String PROJECT_AREA_PROPERTY = "projectArea"; //$NON-NLS-1$
    String READ_ACCESS_ENABLED_PROPERTY = "readAccessEnabled"; //$NON-NLS-1$

    ItemProfile<ICategory> SMALL_PROFILE = ItemProfile.createProfile(ITEM_TYPE, NAME_PROPERTY, HIERARCHICAL_NAME_PROPERTY, PROJECT_AREA_PROPERTY,
            READ_ACCESS_ENABLED_PROPERTY);

    String getName();

    int getDepth();

    boolean isReadAccessEnabled();
}
