// Stand-in for the work item common model: a handle to a work item attribute.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IAttributeHandle extends IAuditableHandle {
}
