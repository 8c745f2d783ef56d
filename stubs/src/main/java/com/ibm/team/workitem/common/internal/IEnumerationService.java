// Stand-in for the work item common layer: the server's enumeration service.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationHandle;

public interface IEnumerationService {

    Enumeration[] resolveEnumerations(IProjectAreaHandle projectArea) throws TeamRepositoryException;

    void save(Enumeration enumeration) throws TeamRepositoryException;

    void delete(EnumerationHandle enumeration) throws TeamRepositoryException;
}
