// Stand-in for the work item query layer: one association of a query with a process area or contributor.
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IItemHandle;

public interface IAssociation {

    IItemHandle getTarget();
}
