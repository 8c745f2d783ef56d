// Stand-in for the work item common model: the old and new value of a changed attribute.
package com.ibm.team.workitem.common.model;

import org.eclipse.core.runtime.IAdaptable;

public class ChangeDetails implements IAdaptable {

    private final Object fOldValue;
    private final Object fNewValue;

    public ChangeDetails(Object oldValue, Object newValue) {
        fOldValue = oldValue;
        fNewValue = newValue;
    }

    public Object getOldValue() {
        return fOldValue;
    }

    public Object getNewValue() {
        return fNewValue;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }
}
