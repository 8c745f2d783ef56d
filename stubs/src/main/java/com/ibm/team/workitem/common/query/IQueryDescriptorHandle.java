// Stand-in for the work item query layer: a handle to a stored query.
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IQueryDescriptorHandle extends IAuditableHandle {
}
