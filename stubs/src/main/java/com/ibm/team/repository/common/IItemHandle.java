// Stand-in for the repository common layer: a handle to an item (item id, optional state id, origin).
package com.ibm.team.repository.common;

public interface IItemHandle {

    UUID getItemId();

    UUID getStateId();

    boolean hasStateId();

    IItemType getItemType();

    Object getOrigin();

    boolean sameItemId(IItemHandle other);

    boolean sameStateId(IItemHandle other);

    boolean hasFullState();

    IItem getFullState();
}
