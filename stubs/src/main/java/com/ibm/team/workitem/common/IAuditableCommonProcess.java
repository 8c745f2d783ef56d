// Stand-in for the work item common layer: the process of a project area as the work item layer sees it.
package com.ibm.team.workitem.common;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IAuditableCommonProcess {

    IProjectAreaHandle getProjectArea();

    IAuditableCommon getAuditableCommon();

    IProcessConfigurationData findProcessConfiguration(String id, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IDevelopmentLine> getDevelopmentLines(IProgressMonitor monitor) throws TeamRepositoryException;

    IDevelopmentLine getDevelopmentLine(ITeamAreaHandle teamArea, IProgressMonitor monitor) throws TeamRepositoryException;

    IDevelopmentLine findDefaultDevelopmentLine(IProgressMonitor monitor) throws TeamRepositoryException;

    IAdvisorDeclaration findAdvisorDeclaration(IProcessAreaHandle processArea, IDevelopmentLine developmentLine, String advisableOperationId,
            String advisorId, IProgressMonitor monitor) throws TeamRepositoryException;

    IAdvisorDeclaration findAdvisorDeclaration(IProcessAreaHandle processArea, String advisableOperationId, String advisorId, IProgressMonitor monitor)
            throws TeamRepositoryException;

    List<IAdvisorDeclaration> findAdvisorDeclarations(IProcessAreaHandle processArea, String advisableOperationId, String advisorId,
            IProgressMonitor monitor) throws TeamRepositoryException;

    IOperationReport advise(AdvisableOperation operation, IProgressMonitor monitor) throws TeamRepositoryException;

    IOperationReport adviseAndExecute(AdvisableOperation operation, IProgressMonitor monitor) throws TeamRepositoryException;

    IProcessAttachment getProcessAttachment(String attachmentKey, IProgressMonitor monitor) throws TeamRepositoryException;

    IProcessAttachment[] getProcessAttachments(IProgressMonitor monitor) throws TeamRepositoryException;

    List<IRole> getRoles(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IRole> getContributorRoles(IContributorHandle contributor, IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException;

    IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors, IProcessArea processArea, String[] roles, IProgressMonitor monitor)
            throws TeamRepositoryException;

    boolean[] getPermittedActions(IProcessArea processArea, String operationId, String[] operationActions, IProgressMonitor monitor)
            throws TeamRepositoryException;

    boolean[] getPermittedActions(String parameterId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException;
}
