// Stand-in for the work item common model: the EMF model interface of attachments.
package com.ibm.team.workitem.common.internal.model;

import java.sql.Timestamp;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.workitem.common.model.IAttachment;

public interface Attachment extends IAttachment, Auditable {

    void setCreator(IContributorHandle creator);

    void setCreationDate(Timestamp creationDate);

    void setProjectArea(IProjectAreaHandle projectArea);
}
