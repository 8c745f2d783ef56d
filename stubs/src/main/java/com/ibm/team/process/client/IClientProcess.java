// Stand-in for the process client layer: the process of one project area as seen from the client.
package com.ibm.team.process.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IClientProcess {

    IProjectAreaHandle getProjectArea();

    // the project area's configuration data of the configuration point (null when it has none)
    IProcessConfigurationData getProjectConfigurationData(String configurationPointId, IProgressMonitor monitor) throws TeamRepositoryException;

    IAdvisorDeclaration[] getAdvisorDeclarations(IProcessArea processArea, String operationId, IProgressMonitor monitor) throws TeamRepositoryException;

    IOperationReport advise(AdvisableOperation operation, IProgressMonitor monitor) throws TeamRepositoryException;

    IOperationReport adviseAndExecute(AdvisableOperation operation, IProgressMonitor monitor) throws TeamRepositoryException;

    IProcessAttachment getProcessAttachment(IProjectArea projectArea, String path, IProgressMonitor monitor) throws TeamRepositoryException;

    IProcessAttachment[] getProcessAttachments(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException;

    IRole[] getRoles(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException;

    IRole[] getContributorRoles(IContributorHandle contributor, IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException;

    boolean[] getPermittedActions(IProcessArea processArea, String operationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException;

    boolean[] getPermittedActions(String operationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException;
}
