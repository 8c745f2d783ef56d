// Stand-in for the work item common layer: a service call run through ICommonServiceContext.callCancelableService.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class ServiceRunnable<T> {

    public abstract T run() throws TeamRepositoryException;
}
