/*
 * Provides an evaluation context bound to one project area. The handle and its permission context
 * IDs are fixed when the context is built, while the auditable and work item client libraries are
 * looked up from that handle on each call.
 */
package com.ibm.team.workitem.client;

import com.ibm.icu.util.TimeZone;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.internal.util.ClientUtils;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;

import org.eclipse.core.runtime.Assert;

public class ClientEvaluationContext implements IEvaluationContext {
	
	private IProjectAreaHandle fProjectArea;
	private UUID[] fPermissionContext;
	
	public ClientEvaluationContext(IProjectAreaHandle projectArea){
		// A null project area fails here, before any context IDs are computed from it.
		Assert.isNotNull(projectArea);
		fProjectArea = projectArea;
		fPermissionContext = QueryUtils.getContextIds(projectArea);
	}


	public IAuditableCommon getAuditableCommon() {
		return ClientUtils.getClientLibrary(fProjectArea, IAuditableClient.class);
	}

	
	public IWorkItemCommon getWorkItemCommon() {
		return ClientUtils.getClientLibrary(fProjectArea, IWorkItemClient.class);
	}
	
	
	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}


	@Override
	public UUID[] getPermissionContext() {
		return fPermissionContext;
	}


	@Override
	public TimeZone getTimeZone() {
		// Uses the JVM default time zone, so results depend on the settings of the client machine.
		return TimeZone.getDefault();
	}
	
}
