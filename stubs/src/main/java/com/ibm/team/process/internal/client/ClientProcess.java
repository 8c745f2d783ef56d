// Stand-in for the process client layer: the process of one project area (configuration, roles, permissions, advisors from the server).
package com.ibm.team.process.internal.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import com.ibm.team.process.client.IClientProcess;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.advice.AdvisorDeclaration;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Advisors: an {@code <advisor operation="..." id="..." name="...">} of the process configuration declares the advisor
 * {@code id} for the operation. The advisor {@link #REQUIRED_ROLES} fails (an error, which stops the operation) unless the
 * user holds one of the declaration's {@code roles} in the operation's process area; an advisor this client does not
 * have gives a warning.
 */
public class ClientProcess implements IClientProcess {

    public static final String REQUIRED_ROLES = "com.ibm.team.process.advisor.requiredRoles"; //$NON-NLS-1$

    private final ProcessClientService fService;
    private final IProjectAreaHandle fProjectArea;

    public ClientProcess(ProcessClientService service, IProjectAreaHandle projectArea) {
        fService = service;
        fProjectArea = projectArea;
    }

    public IProjectAreaHandle getProjectArea() {
        return fProjectArea;
    }

    /**
     * The monitor goes unused here and in the role and permission lookups below, so they report no
     * progress, unlike library methods, which take a monitor for that.
     */
    public IProcessConfigurationData getProjectConfigurationData(String configurationPointId, IProgressMonitor monitor) throws TeamRepositoryException {
        return fService.getService().getProjectConfigurationData(fProjectArea, configurationPointId);
    }

    public IAdvisorDeclaration[] getAdvisorDeclarations(IProcessArea processArea, String operationId, IProgressMonitor monitor) throws TeamRepositoryException {
        IProcessConfigurationElement[] advisors = fService.getService().getAdvisors(area(processArea), operationId);
        IAdvisorDeclaration[] result = new IAdvisorDeclaration[advisors.length];
        for (int i = 0; i < advisors.length; i++) {
            result[i] = new AdvisorDeclaration(advisors[i]);
        }
        return result;
    }

    public IOperationReport advise(AdvisableOperation operation, IProgressMonitor monitor) throws TeamRepositoryException {
        OperationReport report = new OperationReport(operation.getOperationId());
        for (IAdvisorDeclaration declaration : getAdvisorDeclarations(operation.getProcessArea(), operation.getOperationId(), monitor)) {
            String name = declaration.getConfigurationElement().getAttribute("name"); //$NON-NLS-1$
            if (!REQUIRED_ROLES.equals(declaration.getIdentifier())) {
                report.addInfo(new ReportInfo(IStatus.WARNING, name, "The advisor " + declaration.getIdentifier() + " is not available")); //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            }
            String roles = declaration.getConfigurationElement().getAttribute("roles"); //$NON-NLS-1$
            boolean held = false;
            for (IRole role : fService.getService().getContributorRoles(fService.getUser(), area(operation.getProcessArea()))) {
                held |= Arrays.asList(roles.split("\\s+")).contains(role.getId()); //$NON-NLS-1$
            }
            if (!held) {
                report.addInfo(new ReportInfo(IStatus.ERROR, name, "The operation needs one of the roles: " + roles)); //$NON-NLS-1$
            }
        }
        return report;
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
        for (IProcessAttachment attachment : getProcessAttachments(projectArea, monitor)) {
            if (path.equals(attachment.getPath())) {
                return attachment;
            }
        }
        return null;
    }

    public IProcessAttachment[] getProcessAttachments(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IProcessAttachment> result = new ArrayList<IProcessAttachment>();
        for (IAuditableHandle handle : fService.getService().findAllItems(IProcessAttachment.ITEM_TYPE)) {
            IProcessAttachment attachment = (IProcessAttachment) fService.fetch(handle, null, monitor);
            if (projectArea.sameItemId(attachment.getProjectArea())) {
                result.add(attachment);
            }
        }
        return result.toArray(new IProcessAttachment[result.size()]);
    }

    public IRole[] getRoles(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
        return fService.getService().getRoles(area(processArea));
    }

    public IRole[] getContributorRoles(IContributorHandle contributor, IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
        return fService.getService().getContributorRoles(contributor, area(processArea));
    }

    public boolean[] getPermittedActions(IProcessArea processArea, String operationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException {
        List<String> permitted = Arrays.asList(fService.getService().getPermittedActions(fService.getUser(), area(processArea), operationId));
        boolean[] result = new boolean[actions.length];
        for (int i = 0; i < actions.length; i++) {
            result[i] = permitted.contains(actions[i]);
        }
        return result;
    }

    public boolean[] getPermittedActions(String operationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException {
        return getPermittedActions(null, operationId, actions, monitor);
    }

    // the given process area, else this project area
    private IProcessAreaHandle area(IProcessArea processArea) {
        return processArea != null ? processArea : fProjectArea;
    }
}
