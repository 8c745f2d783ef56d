// Stand-in for the work item common model: a handle to a deliverable (found in).
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IDeliverableHandle extends IAuditableHandle {
}
