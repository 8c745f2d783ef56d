// Stand-in for the work item common model: the approval states, looked up by identifier.
package com.ibm.team.workitem.common.model;

public class WorkItemApprovals {

    public static final IApprovalState PENDING_STATE = new State("com.ibm.team.workitem.approvalState.pending", "Pending"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final IApprovalState APPROVED_STATE = new State("com.ibm.team.workitem.approvalState.approved", "Approved"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final IApprovalState REJECTED_STATE = new State("com.ibm.team.workitem.approvalState.rejected", "Rejected"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final IApprovalState[] STATES = { PENDING_STATE, APPROVED_STATE, REJECTED_STATE };

    private WorkItemApprovals() {
    }

    public static IApprovalState getState(String identifier) {
        for (IApprovalState state : STATES) {
            if (state.getIdentifier().equals(identifier)) {
                return state;
            }
        }
        return null;
    }

    private static final class State implements IApprovalState {
        private final String fIdentifier;
        private final String fDisplayName;

        State(String identifier, String displayName) {
            fIdentifier = identifier;
            fDisplayName = displayName;
        }

        public String getIdentifier() {
            return fIdentifier;
        }

        public String getDisplayName() {
            return fDisplayName;
        }
    }
}
