/*
 * Adapts a client process, an auditable client and an internal process service to the common
 * process interface used by work item code. Most methods forward to the client process. Those that
 * need a resolved process or project area first resolve the handle through the auditable client,
 * then pass the resolved item on. Several methods swap a null progress monitor for a
 * NullProgressMonitor, but the role, contributor and permission methods pass the monitor through
 * unchanged. Development line lookups and the auditable common accessor are served by the
 * auditable client itself.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.process.client.IClientProcess;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.client.IProcessInternalClientService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class AuditableClientProcess implements IAuditableCommonProcess {
	private IAuditableClient fAuditableClient;

	private IClientProcess fClientProcess;

	private IProcessInternalClientService fProcessInternalClientService;

	public AuditableClientProcess(IAuditableClient ac, IClientProcess clientProcess,
			IProcessInternalClientService processInternalClientService) {
		this.fAuditableClient = ac;
		this.fClientProcess = clientProcess;
		this.fProcessInternalClientService = processInternalClientService;
	}

	@Override
    public List getDevelopmentLines(IProgressMonitor monitor) throws TeamRepositoryException {
		final IProgressMonitor inner = (monitor != null) ? monitor : new NullProgressMonitor();
		// The profile loads only the developmentLines property, which is the only part of the
		// project area read below.
		ItemProfile<IProjectArea> projectAreaProfile = ItemProfile.createProfile(IProjectArea.ITEM_TYPE,
				new String[] {ProcessCommon.getPropertyName(IProjectArea.class, "developmentLines")}); //$NON-NLS-1$
		IProjectArea pa = this.fAuditableClient.resolveAuditable(this.fClientProcess.getProjectArea(),
				projectAreaProfile, inner);
		// Resolves the development line handles in one call with the default development line
		// profile, using the permission-aware variant.
		return this.fAuditableClient.resolveAuditablesPermissionAware(Arrays.asList(pa.getDevelopmentLines()),
				ItemProfile.DEVELOPMENT_LINE_DEFAULT, inner);
	}

	@Override
    public IDevelopmentLine getDevelopmentLine(ITeamAreaHandle teamArea, IProgressMonitor monitor)
			throws TeamRepositoryException {

		// The auditable client also serves as the IAuditableCommon, so this lookup goes to it
		// rather than to the client process.
		return getAuditableCommon().getDevelopmentLine(teamArea, monitor);
	}

	@Override
    public IProcessConfigurationData findProcessConfiguration(String id, IProgressMonitor aMonitor)
			throws TeamRepositoryException {
		final IProgressMonitor inner = (aMonitor != null) ? aMonitor : new NullProgressMonitor();
		return this.fClientProcess.getProjectConfigurationData(id, inner);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.team.workitem.common.IAuditableCommonProcess#findAdvisorDeclaration(com.ibm.team.process.common.IProcessAreaHandle,
	 * com.ibm.team.process.common.IDevelopmentLine, java.lang.String, java.lang.String,
	 * org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
    public IAdvisorDeclaration findAdvisorDeclaration(IProcessAreaHandle iProcessAreaHandle, IDevelopmentLine iDevelopmentLine,
			String advisableOperationId, String advisorId, IProgressMonitor aMonitor) throws TeamRepositoryException {
		// The development line argument is dropped. The result depends only on the process area,
		// operation id and advisor id.
		return this.findAdvisorDeclaration(iProcessAreaHandle, advisableOperationId, advisorId, aMonitor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.team.workitem.common.IAuditableCommonProcess#findAdvisorDeclaration(com.ibm.team.process.common.IProcessAreaHandle,
	 * java.lang.String, java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
    public IAdvisorDeclaration findAdvisorDeclaration(IProcessAreaHandle iProcessAreaHandle, String advisableOperationId,
			String advisorId, IProgressMonitor aMonitor) throws TeamRepositoryException {
		// Only the first match is returned, in the order the client process listed the
		// declarations, and null comes back when nothing matches. If two declarations share the
		// advisor id, the later one is never seen here.
		List<IAdvisorDeclaration> findings = this.findAdvisorDeclarations(iProcessAreaHandle, advisableOperationId,
				advisorId, aMonitor);
		if (findings.isEmpty()) {
			return null;
		}
		return findings.get(0);

	}

	@Override
    public List<IAdvisorDeclaration> findAdvisorDeclarations(IProcessAreaHandle iProcessAreaHandle,
			String advisableOperationId, String advisorId, IProgressMonitor aMonitor) throws TeamRepositoryException {
		IProgressMonitor inner = aMonitor != null ? aMonitor : new NullProgressMonitor();
		List<IAdvisorDeclaration> result = new ArrayList<>(2);
		// The handle is resolved with a full profile for its own item type, because
		// getAdvisorDeclarations takes the resolved area rather than the handle.
		final IProcessArea pa = (IProcessArea) this.fAuditableClient.resolveAuditable(iProcessAreaHandle, ItemProfile.createFullProfile(iProcessAreaHandle.getItemType()), inner);
		for (IAdvisorDeclaration d : this.fClientProcess.getAdvisorDeclarations(pa, advisableOperationId, inner)) {
			// Matching is exact string equality on the identifier, so a null advisorId matches
			// nothing.
			if (d.getIdentifier().equals(advisorId)) {
				result.add(d);
			}
		}
		return result;
	}

	@Override
    public IOperationReport advise(AdvisableOperation operation, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IProgressMonitor inner = monitor != null ? monitor : new NullProgressMonitor();
		return this.fClientProcess.advise(operation, inner);
	}

	@Override
    public IOperationReport adviseAndExecute(AdvisableOperation operation, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IProgressMonitor inner = monitor != null ? monitor : new NullProgressMonitor();
		return this.fClientProcess.adviseAndExecute(operation, inner);
	}

	@Override
    public IDevelopmentLine findDefaultDevelopmentLine(IProgressMonitor monitor) throws TeamRepositoryException {
		// The default line is looked up within this process's own project area.
		return getAuditableCommon().findDefaultDevelopmentLine(getProjectArea(), monitor);
	}

	@Override
    public IProjectAreaHandle getProjectArea() {

		return this.fClientProcess.getProjectArea();
	}

	@Override
    public IAuditableCommon getAuditableCommon() {

		return this.fAuditableClient;
	}

	@Override
    public IProcessAttachment getProcessAttachment(String attachmentKey, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// A null key returns null at once, without resolving the project area.
		if (attachmentKey != null) {
			IProgressMonitor inner = monitor != null ? monitor : new NullProgressMonitor();
			// The project area is resolved again with a full profile on every call, since nothing
			// here caches it.
			final IProjectArea pa = (IProjectArea)this.fAuditableClient.resolveAuditable(this.fClientProcess.getProjectArea(), 
						ItemProfile.createFullProfile(this.fClientProcess.getProjectArea().getItemType()), 
						inner);
			return this.fClientProcess.getProcessAttachment(pa, attachmentKey, inner);
		} else {
			return null;
		}
	}

	@Override
    public IProcessAttachment[] getProcessAttachments(IProgressMonitor monitor) throws TeamRepositoryException {
		final IProgressMonitor inner = monitor != null ? monitor : new NullProgressMonitor();
		// This uses the same full-profile resolution as getProcessAttachment, then asks the client
		// process for all of the area's attachments.
		final IProjectArea pa = (IProjectArea)this.fAuditableClient.resolveAuditable(this.fClientProcess.getProjectArea(), 
				ItemProfile.createFullProfile(this.fClientProcess.getProjectArea().getItemType()), 
				inner);
		return this.fClientProcess.getProcessAttachments(pa, inner);
	}

	@Override
    public List<IRole> getRoles(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		// Arrays.asList wraps the returned array in a fixed-size list, so callers that add or
		// remove entries get UnsupportedOperationException.
		return Arrays.asList(this.fClientProcess.getRoles(processArea, monitor));
	}

	@Override
    public List<IRole> getContributorRoles(IContributorHandle contributor, IProcessArea processArea,
			IProgressMonitor monitor) throws TeamRepositoryException {
		return Arrays.asList(this.fClientProcess.getContributorRoles(contributor, processArea, monitor));
	}

	@Override
    public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors,
			IProcessArea processArea, String[] roles, IProgressMonitor monitor) throws TeamRepositoryException {
		// This is the only method served by the internal process client service rather than by the
		// client process.
		return this.fProcessInternalClientService.getContributorsWithRole(contributors, processArea, roles, monitor);
	}

	@Override
    public boolean[] getPermittedActions(IProcessArea processArea, String operationId,
			String[] operationActions, IProgressMonitor monitor) throws TeamRepositoryException {
		// The boolean array is returned as is, with one entry per requested action as the client
		// process reports it.
		return this.fClientProcess.getPermittedActions(processArea, operationId, operationActions, monitor);
	}

	@Override
    public boolean[] getPermittedActions(String parameterId, String[] actions, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return this.fClientProcess.getPermittedActions(parameterId, actions, monitor);
	}
}
