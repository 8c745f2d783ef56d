package com.ibm.team.workitem.client;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationHandle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Client service to access enumerations.
 * 
 * <p>Enumerations
 * <ul>
 * <li>access to all enumerations and caching literals</li>
 * <li>changing enumeration literals and values</li>
 * <li>creating a new enumeration or deleting an existing one</li>
 * <li>caching (also for any client-side operations)</li>
 * <li>limiting the change to the correct process attachments.</li>
 * </ul>
 * </p>
 * 
 */
public interface IEnumerationClient {

	/**
	 * Returns all enumerations defined in the given project area, fetched through the server.
	 */
	Enumeration[] resolveEnumerations(IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor)
			throws TeamRepositoryException;

	/**
	 * Persists the given enumeration, with its literals and values, to the repository.
	 */
	public void save(Enumeration enumeration, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Removes the enumeration identified by the handle from the repository.
	 */
	public void delete(EnumerationHandle enumHandle, IProgressMonitor monitor) throws TeamRepositoryException;

}
