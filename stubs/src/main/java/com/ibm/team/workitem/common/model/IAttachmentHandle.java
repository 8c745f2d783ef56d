// Stand-in for the work item common model: a handle to an attachment.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IAttachmentHandle extends IAuditableHandle {
}
