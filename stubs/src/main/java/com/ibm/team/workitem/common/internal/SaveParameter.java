// Stand-in for the work item common layer: the description of one work item save (state, references, action, parameters).
package com.ibm.team.workitem.common.internal;

import java.util.List;
import java.util.Set;

import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;

public class SaveParameter {

    private final IWorkItem fNewState;
    private final IWorkItemReferences fNewReferences;

    // Only the new state and its references are read by the client; the other arguments (all null at the call site) are not kept.
    public SaveParameter(Object oldState, Object oldReferences, IWorkItem newState, IWorkItemReferences newReferences, Object auditableCommon,
            String workflowAction, Object operation, Object process, Object user, Object timeZone, List<?> affectedItems, Object report,
            Set<String> additionalSaveParameters) {
        fNewState = newState;
        fNewReferences = newReferences;
    }

    public IWorkItem getNewState() {
        return fNewState;
    }

    public IWorkItemReferences getNewReferences() {
        return fNewReferences;
    }
}
