/*
 * Eclipse adapter factory that adapts a team repository to the three common interfaces it lists,
 * by returning the matching client library for work items, queries or auditables. Any other object
 * or type yields null.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;

import org.eclipse.core.runtime.IAdapterFactory;

public class WorkItemClientAdapterFactory implements IAdapterFactory {

	/**
	 * Lists every type getAdapter can answer; the adapter framework uses this list to decide when
	 * to call the factory.
	 */
	static private final Class[] ADAPTERS= new Class[] {IAuditableCommon.class, IWorkItemCommon.class, IQueryCommon.class };
	
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Each common interface maps to its client counterpart, for example IWorkItemCommon to
		// IWorkItemClient.
		if (adaptableObject instanceof ITeamRepository && IWorkItemCommon.class.equals(adapterType)) {
			return ((ITeamRepository)adaptableObject).getClientLibrary(IWorkItemClient.class);
		}
		else if (adaptableObject instanceof ITeamRepository && IQueryCommon.class.equals(adapterType)) {
			return ((ITeamRepository)adaptableObject).getClientLibrary(IQueryClient.class);
		}
		else if (adaptableObject instanceof ITeamRepository && IAuditableCommon.class.equals(adapterType)) {
			return ((ITeamRepository)adaptableObject).getClientLibrary(IAuditableClient.class);
		}
		return null;		
	}

	public Class[] getAdapterList() {
		return ADAPTERS;
	}

}
