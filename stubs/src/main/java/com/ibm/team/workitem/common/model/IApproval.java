// Stand-in for the work item common model: the approval of one approver under an approval descriptor.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IContributorHandle;

public interface IApproval {

    IContributorHandle getApprover();

    String getStateIdentifier();
}
