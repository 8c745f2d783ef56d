// Stand-in for the process client layer: finds access groups.
package com.ibm.team.process.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IAccessGroupClientService {

    // at most maxResults groups (0 or less: all)
    IAccessGroup[] getAccessGroups(String nameFilter, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException;

    IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId, IProgressMonitor monitor) throws TeamRepositoryException;
}
