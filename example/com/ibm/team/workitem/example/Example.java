/*
 * Runs a command-line client that talks to one work item repository from start to finish.
 * TeamPlatform.startup must come before any repository service is used. A login handler must be
 * registered before login. The work runs inside a try block whose finally calls shutdown, so the
 * platform is stopped even when login, the project area lookup or the save throws. All results go
 * to standard output.
 */
package com.ibm.team.workitem.example;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IProjectArea;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IComponentConfigurationClient;
import com.ibm.team.workitem.client.IEmailTemplateClient;
import com.ibm.team.workitem.client.IEnumerationClient;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IValueSetClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemTemplateClient;
import com.ibm.team.workitem.client.WorkItemOperation;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.client.internal.util.DefaultLoginHandler;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

/**
 * Starts the platform, logs in to a repository as the user named on the command line, prints
 * the client libraries it offers, then creates a defect with the summary given as the second
 * argument and prints it as the server has it.
 */
public class Example {

	/**
	 * Each type is probed with getClientLibrary, and the printed line shows the implementing class
	 * name, or "none" when the repository returns null for that type.
	 */
	private static final Class<?>[] LIBRARIES= { IWorkItemClient.class, IWorkItemCommon.class, IAuditableClient.class,
			IAuditableCommon.class, IQueryClient.class, IQueryCommon.class, IEnumerationClient.class, IValueSetClient.class,
			IWorkItemTemplateClient.class, IEmailTemplateClient.class, IComponentConfigurationClient.class };

	public static void main(String[] args) throws Exception {
		// With no arguments the default user id is used. The same string is passed as both user id
		// and password when the login handler is registered.
		String userId= args.length > 0 ? args[0] : DefaultLoginHandler.DEFAULT_USER_ID;
		TeamPlatform.startup();
		try {
			// The repository URI is fixed, so running against another server means changing this
			// argument.
			ITeamRepository repository= TeamPlatform.getTeamRepositoryService().getTeamRepository("https://localhost:9443/ccm"); //$NON-NLS-1$
			repository.registerLoginHandler(new DefaultLoginHandler(userId, userId));
			repository.login(new NullProgressMonitor());
			System.out.println("Logged in to " + repository.getRepositoryURI() + " as " + userId); //$NON-NLS-1$ //$NON-NLS-2$
			for (Class<?> library : LIBRARIES) {
				Object client= repository.getClientLibrary(library);
				System.out.println(library.getSimpleName() + ": " + (client == null ? "none" : client.getClass().getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The summary is final because the anonymous WorkItemOperation below captures it. A
			// missing second argument gives the default text.
			final String summary= args.length > 1 ? args[1] : "Example work item"; //$NON-NLS-1$
			IWorkItemClient workItemClient= (IWorkItemClient) repository.getClientLibrary(IWorkItemClient.class);
			// The defect is created in the first project area that findAllProjectAreas returns.
			IProjectArea projectArea= ((IProcessItemService) repository.getClientLibrary(IProcessItemService.class)).findAllProjectAreas(null, null).get(0);
			// run creates a new item of type "defect" in the project area and hands its working
			// copy to execute. The summary is set there and the save happens in run, which returns
			// the new item's handle.
			IWorkItemHandle handle= new WorkItemOperation("Create defect") { //$NON-NLS-1$
				@Override
				protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) {
					workingCopy.getWorkItem().setHTMLSummary(XMLString.createFromPlainText(summary));
				}
			}.run(projectArea, "defect", null); //$NON-NLS-1$
			// fetchCurrentWorkItem reads the item back with the full profile, so the printed id,
			// summary and state are what the server stored.
			IWorkItem workItem= workItemClient.fetchCurrentWorkItem(handle, IWorkItem.FULL_PROFILE, null);
			// getState2 is a state id, and the workflow info of the work item maps it to the state
			// name that is printed in brackets.
			System.out.println("Created work item " + workItem.getId() + ": " + workItem.getHTMLSummary().getPlainText() + " [" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ workItemClient.findWorkflowInfo(workItem, null).getStateName(workItem.getState2()) + "]"); //$NON-NLS-1$
		} finally {
			TeamPlatform.shutdown();
		}
	}
}
