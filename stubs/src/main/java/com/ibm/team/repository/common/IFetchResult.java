// Stand-in for the repository common layer: the answer of a permission-aware fetch of items.
package com.ibm.team.repository.common;

import java.util.List;

public interface IFetchResult {
    List getRetrievedItems();

    List getNotFoundItems();

    boolean hasPermissionDeniedItems();
}
