package com.ibm.team.workitem.example;

import org.eclipse.core.runtime.NullProgressMonitor;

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
import com.ibm.team.workitem.client.internal.util.DefaultLoginHandler;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;

/**
 * Starts the platform, logs in to a repository as the user named on the command line and prints
 * the client libraries it offers.
 */
public class Example {

	private static final Class<?>[] LIBRARIES= { IWorkItemClient.class, IWorkItemCommon.class, IAuditableClient.class,
			IAuditableCommon.class, IQueryClient.class, IQueryCommon.class, IEnumerationClient.class, IValueSetClient.class,
			IWorkItemTemplateClient.class, IEmailTemplateClient.class, IComponentConfigurationClient.class };

	public static void main(String[] args) throws Exception {
		String userId= args.length > 0 ? args[0] : DefaultLoginHandler.DEFAULT_USER_ID;
		TeamPlatform.startup();
		try {
			ITeamRepository repository= TeamPlatform.getTeamRepositoryService().getTeamRepository("https://localhost:9443/ccm"); //$NON-NLS-1$
			repository.registerLoginHandler(new DefaultLoginHandler(userId, userId));
			repository.login(new NullProgressMonitor());
			System.out.println("Logged in to " + repository.getRepositoryURI() + " as " + userId); //$NON-NLS-1$ //$NON-NLS-2$
			for (Class<?> library : LIBRARIES) {
				Object client= repository.getClientLibrary(library);
				System.out.println(library.getSimpleName() + ": " + (client == null ? "none" : client.getClass().getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} finally {
			TeamPlatform.shutdown();
		}
	}
}
