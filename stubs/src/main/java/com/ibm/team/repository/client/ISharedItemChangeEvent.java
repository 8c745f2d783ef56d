// Stand-in for the repository client layer: a shared item became known, changed state or was deleted.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IItem;

public interface ISharedItemChangeEvent {
    IItem getSharedItem();

    IItem getBeforeState();

    IItem getAfterState();
}
