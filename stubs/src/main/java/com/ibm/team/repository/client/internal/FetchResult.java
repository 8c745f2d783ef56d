// Stand-in for the repository client layer: the answer of a permission-aware fetch (items found, not found, not readable).
package com.ibm.team.repository.client.internal;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;

public class FetchResult implements IFetchResult {
    private final List<IItem> fRetrieved = new ArrayList<IItem>();
    private final List<IItemHandle> fNotFound = new ArrayList<IItemHandle>();
    private final List<IItemHandle> fPermissionDenied = new ArrayList<IItemHandle>();

    void retrieved(IItem item) {
        fRetrieved.add(item);
    }

    void notFound(IItemHandle handle) {
        fNotFound.add(handle);
    }

    void permissionDenied(IItemHandle handle) {
        fPermissionDenied.add(handle);
    }

    public List getRetrievedItems() {
        return fRetrieved;
    }

    public List getNotFoundItems() {
        return fNotFound;
    }

    public boolean hasPermissionDeniedItems() {
        return !fPermissionDenied.isEmpty();
    }
}
