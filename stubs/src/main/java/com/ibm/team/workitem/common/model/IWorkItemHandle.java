// Stand-in for the work item common model: a handle to a work item.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IWorkItemHandle extends IAuditableHandle {
}
