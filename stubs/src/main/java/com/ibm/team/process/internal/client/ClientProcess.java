// Stand-in for the process client layer: the process of one project area (its configuration data from the server).
package com.ibm.team.process.internal.client;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import com.ibm.team.process.client.IClientProcess;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ClientProcess implements IClientProcess {

    private final ProcessClientService fService;
    private final IProjectAreaHandle fProjectArea;

    public ClientProcess(ProcessClientService service, IProjectAreaHandle projectArea) {
        fService = service;
        fProjectArea = projectArea;
    }

    public IProjectAreaHandle getProjectArea() {
        return fProjectArea;
    }

    public IProcessConfigurationData getProjectConfigurationData(String configurationPointId, IProgressMonitor monitor) throws TeamRepositoryException {
        return fService.getService().getProjectConfigurationData(fProjectArea, configurationPointId);
    }

    public IAdvisorDeclaration[] getAdvisorDeclarations(IProcessArea processArea, String operationId, IProgressMonitor monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }

    public IOperationReport advise(AdvisableOperation operation, IProgressMonitor monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }

    public IOperationReport adviseAndExecute(AdvisableOperation operation, IProgressMonitor monitor) throws TeamRepositoryException {
        IOperationReport report = advise(operation, monitor);
        if (report != null && report.getSeverity() >= IStatus.ERROR) {
            throw new TeamOperationCanceledException(operation.getOperationId(), report);
        }
        operation.run(monitor);
        return report;
    }

    public IProcessAttachment getProcessAttachment(IProjectArea projectArea, String path, IProgressMonitor monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }

    public IProcessAttachment[] getProcessAttachments(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }

    public IRole[] getRoles(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }

    public IRole[] getContributorRoles(IContributorHandle contributor, IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }

    public boolean[] getPermittedActions(IProcessArea processArea, String operationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }

    public boolean[] getPermittedActions(String operationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }
}
