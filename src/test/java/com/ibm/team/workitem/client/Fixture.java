/*
 * Shared setup for the tests: it starts the team platform once, logs a user in to a local
 * repository chosen by name, and finds the seeded project area.
 */
package com.ibm.team.workitem.client;

import java.util.Collections;

import org.eclipse.core.runtime.NullProgressMonitor;

import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.internal.util.DefaultLoginHandler;

/** Test helper: the platform is started once; each repository URI has its own in-process server. */
public final class Fixture {

	public static final NullProgressMonitor MONITOR= new NullProgressMonitor();

	static {
		// Runs when the class is first used, so the platform is up before any test calls login.
		TeamPlatform.startup();
	}

	private Fixture() {
	}

	public static ITeamRepository login(String name, String userId) throws TeamRepositoryException {
		// Each test passes its own name, which gives it a separate "local:" repository.
		ITeamRepository repository= TeamPlatform.getTeamRepositoryService().getTeamRepository("local:" + name);
		repository.registerLoginHandler(new DefaultLoginHandler(userId, userId));
		repository.login(MONITOR);
		return repository;
	}

	/** The seeded "Example Project". */
	public static IProjectArea projectArea(ITeamRepository repository) throws TeamRepositoryException {
		IProcessItemService service= (IProcessItemService) repository.getClientLibrary(IProcessItemService.class);
		for (IProjectArea area : service.findAllProjectAreas(Collections.<String>emptyList(), MONITOR)) {
			// The first area with this name wins; if there is none, the test fails with an
			// AssertionError.
			if ("Example Project".equals(area.getName()))
				return area;
		}
		throw new AssertionError("no Example Project");
	}
}
