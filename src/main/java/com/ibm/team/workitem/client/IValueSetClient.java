/*
 * Declares client calls that fetch a value set for a work item in a project area, and test an HTTP
 * filtered value set provider against a given configuration.
 */
package com.ibm.team.workitem.client;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;
import com.ibm.team.workitem.common.model.IWorkItem;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IValueSetClient {
	
	public ValueSetDTO getValueSet(IWorkItem wi, IProjectAreaHandle projectArea, String tag, String itemId, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Returns a test result rather than a value set, and names the attribute by its ID.
	 */
	public ValueProviderTestResult testHttpFilteredValueSetProvider(IWorkItem wi, IProjectAreaHandle projectArea, String attributeId, IConfiguration config, IProgressMonitor monitor) throws TeamRepositoryException;

}
