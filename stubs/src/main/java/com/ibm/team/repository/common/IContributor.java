// Stand-in for the repository common layer: a user (contributor) item.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.ItemType;

public interface IContributor extends IAuditable, IContributorHandle {

    IItemType ITEM_TYPE = ItemType.of(RepositoryPackage.eINSTANCE.getContributor());

    String NAME_PROPERTY = "name"; //$NON-NLS-1$

    String getName();

    String getUserId();
}
