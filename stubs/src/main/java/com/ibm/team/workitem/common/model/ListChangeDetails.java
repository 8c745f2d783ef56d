// Stand-in for the work item common model: the elements added to and removed from a list attribute.
package com.ibm.team.workitem.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;

public class ListChangeDetails<T> implements IAdaptable {

    private final List<T> fAdded;
    private final List<T> fRemoved;

    public ListChangeDetails(Collection<? extends T> added, Collection<? extends T> removed) {
        fAdded = new ArrayList<T>(added);
        fRemoved = new ArrayList<T>(removed);
    }

    public List<T> getAdded() {
        return fAdded;
    }

    public List<T> getRemoved() {
        return fRemoved;
    }

    @Override
    public <A> A getAdapter(Class<A> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }
}
