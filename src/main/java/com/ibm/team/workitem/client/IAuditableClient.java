package com.ibm.team.workitem.client;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * IAuditableClient - get access to the team repository.
 * <p>
 * Clients will need to obtain {@link ITeamRepository} and {@link IProcessClientService} to have access to 
 * the services this interface provides.
 * </p><p>
 * Below is some sample code to obtain an auditable client from a logged in team repository.
 * 	<code>
 * 	ITeamRepository repo = _loginDialog.getRepository();
 * 	IProcessClientService procService = (IProcessClientService)repo.getClientLibrary(IProcessClientService.class);
 *	IAuditableClient client = (IAuditableClient)procService.getClientLibrary(IAuditableClient.class);
 * </code>
 * </p>
 * @see {@link ITeamRepository} 
 * @see {@link IProcessClientService}
 * 
 */
public interface IAuditableClient extends IAuditableCommon {
	
	/**
	 * Fetches an up-to-date instance of the auditable corresponding to the given handle
	 * with the given item profile from the server.
	 * 
	 * @param handle the handle of the auditable.
	 * @param profile the expected profile of the resulting auditable item
	 * @param monitor progress monitor
	 * @return up-to-date instance of the auditable
	 * @throws TeamRepositoryException 
	 */
	<T extends IAuditable> T fetchCurrentAuditable(IAuditableHandle handle, ItemProfile<T> profile, IProgressMonitor monitor)
		throws TeamRepositoryException;

	/**
	 * Fetches up-to-date instances of the auditables corresponding to the given handles
	 * with the given item profile from the server. The result order does not need to match the order
	 * of the handles.
	 * 
	 * @param handles the list of handles for the auditables.
	 * @param profile the profile that should be fetched.
	 * @param monitor progress monitor
	 * @return a list of resolved auditable data
	 * @throws TeamRepositoryException 
	 */
	<T extends IAuditable> List<T> fetchCurrentAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor)
		throws TeamRepositoryException;
	
	/**
	 * Returns a cached instance of the auditable corresponding to the given handle. If none exists, <code>null</code> will be returned.
	 * 
	 * @param handle the handle of the auditable that should be found in the cache.
	 * @param profile the profile that should be applied
	 * @return IAuditable the requested auditable or <code>null</code> if none exists in the cache.
	 */
	@Override
	<T extends IAuditable> T findCachedAuditable(IAuditableHandle handle, ItemProfile<T> profile);
	
	/**
	 * Returns cached instances of the auditables corresponding to the given handles or <code>null</code> for handles
	 * that are not in the cache currently. The result order does not need to match the order
	 * of the handles, so <code>null</code> elements may appear anywhere in the list.
	 * 
	 * @param handles the list of handles for the auditables.
	 * @param profile the profile of the auditables that should be found.
	 * @return a list of resolved auditable data and <code>null</code> elements
	 */
	<T extends IAuditable> List<T> findCachedAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile);
	
	/**
	 * Get access to the team repository and responsible for tracking communication state among other things with different clients.
	 * @return ITeamRepository repository that is being used.
	 * @see {@link ITeamRepository} 
	 */
	ITeamRepository getTeamRepository();

}
