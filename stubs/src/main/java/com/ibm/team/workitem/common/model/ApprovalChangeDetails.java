// Stand-in for the work item common model: a change of one property of an approval or approval descriptor.
package com.ibm.team.workitem.common.model;

import org.eclipse.core.runtime.IAdaptable;

public class ApprovalChangeDetails implements IAdaptable {

    private final Object fApproval;
    private final String fProperty;
    private final Object fOldValue;
    private final Object fNewValue;

    public ApprovalChangeDetails(IApproval approval, String property, Object oldValue, Object newValue) {
        this((Object) approval, property, oldValue, newValue);
    }

    public ApprovalChangeDetails(IApprovalDescriptor descriptor, String property, Object oldValue, Object newValue) {
        this((Object) descriptor, property, oldValue, newValue);
    }

    private ApprovalChangeDetails(Object approval, String property, Object oldValue, Object newValue) {
        fApproval = approval;
        fProperty = property;
        fOldValue = oldValue;
        fNewValue = newValue;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }
}
