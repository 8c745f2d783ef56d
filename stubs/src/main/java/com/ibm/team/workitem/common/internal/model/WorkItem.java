// Stand-in for the work item common model: the EMF model interface of work items.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;

public interface WorkItem extends IWorkItem, Auditable {

    IDeliverableHandle getFoundIn();

    void setResolver(IContributorHandle resolver);

    void setProjectArea(IProjectAreaHandle projectArea);

    boolean isAttributeSet(String attributeIdentifier);
}
