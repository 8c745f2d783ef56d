// Stand-in for the process client layer: the process client service with its internal members.
package com.ibm.team.process.internal.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessInternalClientService extends IProcessClientService {

    // those of the contributors that have one of the roles in the process area
    IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors, IProcessArea processArea, String[] roleIds, IProgressMonitor monitor) throws TeamRepositoryException;
}
