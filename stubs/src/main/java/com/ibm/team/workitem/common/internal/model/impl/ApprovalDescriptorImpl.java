// Stand-in for the work item common model: the EMF implementation of approval descriptors (helpers contained in work items).
package com.ibm.team.workitem.common.internal.model.impl;

import java.sql.Timestamp;
import java.util.List;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;

public class ApprovalDescriptorImpl extends HelperImpl implements IApprovalDescriptor {

    static {
        ModelPackage.eINSTANCE.getClass();
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public Timestamp getDueDate() {
        return (Timestamp) get("dueDate"); //$NON-NLS-1$
    }

    /** Rejected if one of its approvals is, approved if it has approvals and all are, pending otherwise. */
    public String getCumulativeStateIdentifier() {
        boolean approved = false;
        boolean pending = false;
        if (eContainer() instanceof IWorkItem) {
            for (Object object : (List<?>) eContainer().eGet(ModelPackage.eINSTANCE.getWorkItem_InternalApprovals())) {
                ApprovalImpl approval = (ApprovalImpl) object;
                if (!get("id").equals(approval.getDescriptorId())) { //$NON-NLS-1$
                    continue;
                }
                String state = approval.getStateIdentifier();
                if (WorkItemApprovals.REJECTED_STATE.getIdentifier().equals(state)) {
                    return state;
                }
                approved |= WorkItemApprovals.APPROVED_STATE.getIdentifier().equals(state);
                pending |= !WorkItemApprovals.APPROVED_STATE.getIdentifier().equals(state);
            }
        }
        return (approved && !pending ? WorkItemApprovals.APPROVED_STATE : WorkItemApprovals.PENDING_STATE).getIdentifier();
    }
}
