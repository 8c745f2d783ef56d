// Stand-in for the repository client layer: told about shared item changes of the item types it registered for.
package com.ibm.team.repository.client;

import java.util.List;

public interface ISharedItemChangeListener {
    void itemsChanged(List events);
}
