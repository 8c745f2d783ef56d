// Stand-in for the repository client layer: a change of a shared item (before state null: newly known; after state null: deleted).
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.common.IItem;

public class SharedItemChangeEvent implements ISharedItemChangeEvent {
    private final IItem fSharedItem;
    private final IItem fBeforeState;
    private final IItem fAfterState;

    public SharedItemChangeEvent(IItem sharedItem, IItem beforeState, IItem afterState) {
        fSharedItem = sharedItem;
        fBeforeState = beforeState;
        fAfterState = afterState;
    }

    public IItem getSharedItem() {
        return fSharedItem;
    }

    public IItem getBeforeState() {
        return fBeforeState;
    }

    public IItem getAfterState() {
        return fAfterState;
    }
}
