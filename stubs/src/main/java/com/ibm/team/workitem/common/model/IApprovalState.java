// Stand-in for the work item common model: the state of an approval (pending, approved, rejected).
package com.ibm.team.workitem.common.model;

public interface IApprovalState {

    String getIdentifier();

    String getDisplayName();
}
