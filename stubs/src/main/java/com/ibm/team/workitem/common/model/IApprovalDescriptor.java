// Stand-in for the work item common model: an approval request (name, due date, cumulative state of its approvals).
package com.ibm.team.workitem.common.model;

import java.sql.Timestamp;

public interface IApprovalDescriptor {

    String getName();

    Timestamp getDueDate();

    String getCumulativeStateIdentifier();
}
