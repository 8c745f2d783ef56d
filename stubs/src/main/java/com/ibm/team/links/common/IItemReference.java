// Stand-in for the links common layer: a reference to an item (getReferencedItem() is null for URI references).
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IItemReference extends IReference {

    IItemHandle getReferencedItem();
}
