// Stand-in for the repository common layer: the type of an item (an EClass of a registered package).
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.impl.ItemType;

public interface IItemType {

    interface IRegistry {
        IRegistry INSTANCE = ItemType.REGISTRY;

        IItemType getItemType(String name, String namespaceURI);

        IItemType[] getAllItemTypes();
    }

    String getName();

    String getNamespaceURI();

    boolean isAuditable();

    IItemHandle createItemHandle(UUID itemId, UUID stateId);

    IItemHandle createItemHandle(Object origin, UUID itemId, UUID stateId);

    IItem createItem();
}
