/*
 * Starts up the way a caller does: Fixture.login starts the platform, then a repository is fetched
 * by URI from the team repository service, given a DefaultLoginHandler and logged in. The tests
 * check that each client library is created once per repository and shared with its common
 * interface. They also check that the AdapterManager maps a repository to those same libraries,
 * and that explicit and default credentials log in the expected user.
 */
package com.ibm.team.workitem.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.workitem.client.internal.util.DefaultLoginHandler;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;

/** The start, as a caller does it. */
public class StartTest {

	/**
	 * The fixture login is for its side effect only; its repository is dropped and another is
	 * obtained by URI, which logs in with the handler registered here.
	 */
	private static ITeamRepository login(String uri, DefaultLoginHandler handler) throws Exception {
		Fixture.login("start", "bob"); // starts the platform
		ITeamRepository repository= TeamPlatform.getTeamRepositoryService().getTeamRepository(uri);
		repository.registerLoginHandler(handler);
		repository.login(new NullProgressMonitor());
		return repository;
	}

	@Test
	public void everyClientLibraryOncePerRepository() throws Exception {
		ITeamRepository repository= login("local:start-libraries", new DefaultLoginHandler("bob", "bob"));
		// Each row names a client interface and, when present, the common interface that must
		// return the very same instance.
		Class<?>[][] pairs= { { IWorkItemClient.class, IWorkItemCommon.class }, { IAuditableClient.class, IAuditableCommon.class },
				{ IQueryClient.class, IQueryCommon.class }, { IEnumerationClient.class }, { IValueSetClient.class },
				{ IWorkItemTemplateClient.class }, { IEmailTemplateClient.class }, { IComponentConfigurationClient.class } };
		for (Class<?>[] pair : pairs) {
			Object library= repository.getClientLibrary(pair[0]);
			assertTrue(pair[0].getName(), pair[0].isInstance(library));
			// A second lookup must return the same instance, so libraries are created once per
			// repository.
			assertSame(library, repository.getClientLibrary(pair[0]));
			if (pair.length > 1) {
				assertSame(library, repository.getClientLibrary(pair[1]));
			}
		}
		ITeamRepository other= login("local:start-other", new DefaultLoginHandler("bob", "bob"));
		// Another repository gets its own work item client instance.
		assertTrue(other.getClientLibrary(IWorkItemClient.class) != repository.getClientLibrary(IWorkItemClient.class));
		// A type with no registered client library yields null rather than an exception.
		assertNull(repository.getClientLibrary(Runnable.class));
	}

	@Test
	public void repositoryAdaptsToCommonInterfaces() throws Exception {
		ITeamRepository repository= login("local:start-adapt", new DefaultLoginHandler("bob", "bob"));
		AdapterManager manager= AdapterManager.getDefault();
		// Adapting a repository to a common interface returns the repository's client library
		// itself.
		assertSame(repository.getClientLibrary(IWorkItemClient.class), manager.getAdapter(repository, IWorkItemCommon.class));
		assertSame(repository.getClientLibrary(IQueryClient.class), manager.getAdapter(repository, IQueryCommon.class));
		assertSame(repository.getClientLibrary(IAuditableClient.class), manager.getAdapter(repository, IAuditableCommon.class));
		// An object that is not a repository has no adapter, so null is returned.
		assertNull(manager.getAdapter("not a repository", IWorkItemCommon.class));
	}

	@Test
	public void loginWithGivenAndDefaultCredentials() throws Exception {
		ITeamRepository repository= login("local:start-login", new DefaultLoginHandler("carol", "secret"));
		assertTrue(repository.loggedIn());
		assertEquals("carol", repository.loggedInContributor().getUserId());
		// The no-argument handler logs in as DefaultLoginHandler.DEFAULT_USER_ID.
		ITeamRepository admin= login("local:start-admin", new DefaultLoginHandler());
		assertEquals(DefaultLoginHandler.DEFAULT_USER_ID, admin.loggedInContributor().getUserId());
	}
}
