package com.ibm.team.workitem.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.rtc.common.configuration.IConfiguration;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Client service API to access work item types.
 * 
 * <p>When using the ComponentConfigurationClient, clients are strongly advised to keep in
 * mind the following caching strategies.</p>
 * <p>
 * The ComponentConfigurationClient:
 * <ul>
 * <li>caches summaries, as well as the contents of configurations already requested</li>
 * <li>runs for the lifetime of the IClientProcess it is called from</li>
 * <li>is shared among all components in the tools process</li>
 * </ul>
 * </p>  To avoid leaking resources, callers must dispose of the ComponentConfigurationClient by using
 * the call to {@link IProcessClientService#release(Class)}.
 * 
 * @see IProcessClientService#release(Class)
 * <p>
 * 
 * Do not directly implement this interface.  Clients will receive an object that implements the interface.  
 * 
 */
public interface IComponentConfigurationClient {
	
	/**
	 * Allows clients to initialize some of the objects in the client ahead of time.
	 * If not called, this will be performed the first time needed by one of the configuration methods.
	 * @param monitor progress monitor
	 * @throws TeamRepositoryException
	 */
	void initialize(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Returns the work item configuration for the specified work item type and url.
	 * <p>
	 * The workItemTypeUrl is the URL the Team Server uses to identify the configuration in question.  If the work
	 * item type is connected to the default configuration of the application, the id should be
	 * {@link IConfigurationDefinition#WORK_ITEM_TYPE_NAMESPACE} + ":" + <work item type id>
	 * </p>
	 * 
	 * @param workItemTypeUrl
	 * @return configuration specifics for the input work item type
	 */
	IConfiguration getConfiguration(String workItemTypeUrl, String viewGroup, String viewName);

}
