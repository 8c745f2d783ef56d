// Stand-in for the work item common model: the EMF implementation of approvals (helpers contained in work items).
package com.ibm.team.workitem.common.internal.model.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.model.IApproval;

public class ApprovalImpl extends HelperImpl implements IApproval {

    static {
        ModelPackage.eINSTANCE.getClass();
    }

    public Integer getDescriptorId() {
        return (Integer) get("descriptorId"); //$NON-NLS-1$
    }

    public IContributorHandle getApprover() {
        return (IContributorHandle) get("approver"); //$NON-NLS-1$
    }

    public String getStateIdentifier() {
        return (String) get("stateIdentifier"); //$NON-NLS-1$
    }
}
