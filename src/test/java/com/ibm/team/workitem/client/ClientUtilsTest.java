/*
 * Tests several client helpers, each against its own fixture repository. The first test checks
 * configuration URIs: they come from a project area's link-type mappings, unless a global
 * configuration selected in GlobalConfigurationManager takes over. That selection is singleton
 * state, so the test clears it in a finally block. The other tests check when CALM links may be
 * modified, the ClientUtils reference, URI, stream and cast helpers, and message lookup. The last
 * test also covers LocalDatabaseUtils, which calls configureDB on a creator class, and
 * EventDispatcher, which runs runnables either on a forked thread or on the caller's thread.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.Test;

import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.internal.AuditableClient;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.client.internal.calm.CALMLinkSupport;
import com.ibm.team.workitem.client.internal.util.ClientLocalizationContext;
import com.ibm.team.workitem.client.internal.util.ClientUtils;
import com.ibm.team.workitem.client.internal.util.EventDispatcher;
import com.ibm.team.workitem.client.internal.util.LocalDatabaseUtils;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

public class ClientUtilsTest {

	private static final String RM = "https://rm.example.com/gc/configuration/1";
	private static final String QM = "https://qm.example.com/gc/configuration/7";

	/** The creator class a caller passes to LocalDatabaseUtils: it records how it was asked to configure the database. */
	public static class Creator {
		/**
		 * Shared across calls and tests, so the test clears it before recording.
		 */
		static final List<Object> fgCalls = new ArrayList<Object>();

		/**
		 * Records the requested mode, and rejects any mode above 1 with IllegalArgumentException.
		 */
		public void configureDB(String name, int mode, IProgressMonitor monitor) {
			if (mode > 1)
				throw new IllegalArgumentException();
			fgCalls.add(mode);
		}
	}

	/**
	 * Looks up the area by a URI made of the repository URI followed by "Sandbox".
	 */
	private static IProjectArea sandbox(ITeamRepository repo) throws Exception {
		return (IProjectArea) ((AuditableClient) repo.getClientLibrary(IAuditableClient.class)).findProcessAreaByURI(
				URI.create(repo.getRepositoryURI() + "Sandbox"), null, MONITOR);
	}

	@Test
	public void configurationUrisComeFromTheMappingsOrTheUsersSelection() throws Exception {
		ITeamRepository repo = Fixture.login("configurations", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		WorkItemClient client = (WorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		String projectArea = area.getItemId().getUuidValue();
		String defect = LabelProviderTest.createDefect(repo, area).getItemId().getUuidValue();
		// The task work item has no configuration for the requirement link type, so its lookup
		// returns an empty string rather than a URI.
		String task = new WorkItemOperation("Task") {
			@Override
			protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) {
				workingCopy.getWorkItem().setHTMLSummary(com.ibm.team.foundation.common.text.XMLString.createFromPlainText("Task"));
			}
		}.run(area, "task", MONITOR).getItemId().getUuidValue();
		assertTrue(client.hasOSLCLinkTypeMappings(area, MONITOR));
		assertFalse(client.hasOSLCLinkTypeMappings(sandbox(repo), MONITOR));
		// The defect's project area maps this link type to the RM configuration.
		assertEquals(RM, client.getConfigurationUriForWorkItemByLinkType(projectArea, defect, WorkItemLinkTypes.IMPLEMENTS_REQUIREMENT, MONITOR));
		assertEquals("", client.getConfigurationUriForWorkItemByLinkType(projectArea, task, WorkItemLinkTypes.IMPLEMENTS_REQUIREMENT, MONITOR));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put(WorkItemLinkTypes.IMPLEMENTS_REQUIREMENT, RM);
		expected.put(WorkItemLinkTypes.TESTED_BY_TEST_CASE, QM);
		// Asking for two link types at once returns one configuration per type, RM and QM.
		assertEquals(expected, client.getConfigurationUrisForWorkItemForLinkTypes(projectArea, defect, expected.keySet(), MONITOR));

		assertTrue(client.isUseUserSelectedConfigurationContextEnabled(area, MONITOR));
		assertFalse(client.isUseUserSelectedConfigurationContextEnabled(sandbox(repo), MONITOR));
		String selected = "https://gc.example.com/gc/configuration/42";
		// The user's selection overrides the mappings: the task now gets the selected URI. The map
		// of all link types then has every PLE link type as a key, all mapped to that one URI.
		GlobalConfigurationManager.getInstance().setGlobalConfigurationURIString(area, selected);
		try {
			assertEquals(selected, client.getConfigurationUriForWorkItemByLinkType(projectArea, task, WorkItemLinkTypes.IMPLEMENTS_REQUIREMENT, MONITOR));
			Map<String, String> all = client.getConfigurationUrisForWorkItemForLinkTypes(projectArea, task, expected.keySet(), MONITOR);
			assertEquals(new HashSet<String>(WorkItemLinkTypes.ALL_PLE_LINK_TYPES), all.keySet());
			assertEquals(Collections.singleton(selected), new HashSet<String>(all.values()));
		} finally {
			// Clearing the selection keeps this singleton state from reaching other tests, and the
			// task's lookup returns to an empty string.
			GlobalConfigurationManager.getInstance().setGlobalConfigurationURIString(area, null);
		}
		assertEquals("", client.getConfigurationUriForWorkItemByLinkType(projectArea, task, WorkItemLinkTypes.IMPLEMENTS_REQUIREMENT, MONITOR));
	}

	@Test
	public void calmLinksCanBeModifiedInTheAreasOfLoggedInRepositories() throws Exception {
		ITeamRepository repo = Fixture.login("calm", "alice");
		ITeamRepository gone = Fixture.login("calm-gone", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IProjectArea goneArea = Fixture.projectArea(gone);
		// The second repository is logged out, so links in its project area cannot be modified,
		// and a null area is refused as well.
		gone.logout();
		CALMLinkSupport support = new CALMLinkSupport(MONITOR);
		assertTrue(support.canModifyCALMLinks(area));
		assertTrue(support.canModifyCALMLinks(sandbox(repo)));
		assertFalse(support.canModifyCALMLinks(goneArea));
		assertFalse(support.canModifyCALMLinks(null));
	}

	@Test
	public void clientUtilsLinksAndStreams() throws Exception {
		ITeamRepository repo = Fixture.login("client-utils", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemHandle handle = LabelProviderTest.createDefect(repo, area);
		// ClientUtils finds the client library through the handle's origin repository.
		assertSame(repo.getClientLibrary(IWorkItemClient.class), ClientUtils.getClientLibrary(handle, IWorkItemClient.class));

		URI itemUri = ClientUtils.createURI(null, IReferenceFactory.INSTANCE.createReferenceToItem(handle));
		assertEquals(URIService.createAuditableURI(repo, handle), itemUri);
		// Removing the repository URI prefix gives a relative URI. Resolved against the repository
		// URI, it produces the same absolute item URI.
		URI relative = URI.create(URIService.createAuditableURI(repo, handle).toString().substring(repo.getRepositoryURI().length()));
		assertEquals(itemUri, ClientUtils.createURI(repo.getRepositoryURI(), IReferenceFactory.INSTANCE.createReferenceFromURI(relative, "")));
		IItemHandle found = ClientUtils.findItemHandle(null, IReferenceFactory.INSTANCE.createReferenceFromURI(itemUri, ""));
		assertTrue(handle.sameItemId(found) && found.getOrigin() == repo);
		// A URI outside any repository gives no item handle.
		assertNull(ClientUtils.findItemHandle(null, IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create("https://example.com/spec"), "")));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// getProgressMonitor(null) still yields a usable monitor for the copy.
		ClientUtils.copyStream(new ByteArrayInputStream("content".getBytes("UTF-8")), out, ClientUtils.getProgressMonitor(null));
		assertEquals("content", out.toString("UTF-8"));
		// With the monitor already canceled, even a 5-byte copy throws OperationCanceledException.
		NullProgressMonitor canceled = new NullProgressMonitor();
		canceled.setCanceled(true);
		try {
			ClientUtils.copyStream(new ByteArrayInputStream(new byte[5]), new ByteArrayOutputStream(), canceled);
			fail("canceled");
		} catch (OperationCanceledException expected) {
		}
		assertSame(repo, ClientUtils.castObject(repo, ITeamRepository.class));
		// castObject returns null, not an exception, when the object is not of the requested type.
		assertNull(ClientUtils.castObject("text", ITeamRepository.class));
	}

	@Test
	public void localizationDatabaseCreatorsAndEventDispatchers() throws Exception {
		ClientLocalizationContext context = (ClientLocalizationContext) ClientLocalizationContext.createClientContext();
		assertEquals("Resolving work items", context.getString(ClientUtils.class, "com.ibm.team.workitem.client.internal.util.messages", "ResolvedWorkItem_RESOLVING_WORK_ITEMS"));
		// A missing key comes back as the key wrapped in exclamation marks.
		assertEquals("!missing!", context.getString(ClientUtils.class, "com.ibm.team.workitem.client.internal.util.messages", "missing"));

		Creator.fgCalls.clear();
		LocalDatabaseUtils.checkDatabaseExists(Creator.class, MONITOR);
		LocalDatabaseUtils.rebuildDatabase(Creator.class, MONITOR);
		// checkDatabaseExists passed mode 0 to configureDB, and rebuildDatabase passed mode 1.
		assertEquals(Arrays.asList((Object) 0, 1), Creator.fgCalls);
		try {
			// A class without configureDB makes the check fail with TeamRepositoryException.
			LocalDatabaseUtils.checkDatabaseExists(String.class, MONITOR);
			fail("no configureDB");
		} catch (TeamRepositoryException expected) {
		}

		// The list is synchronized because the forked runnables add to it from another thread.
		final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
		// With these arguments the runnables run off the calling thread, in the order they were
		// added. The exception from "fails" goes to its handleException, and the later runnable
		// still runs.
		EventDispatcher forked = new EventDispatcher("Events", true, true);
		for (final String name : new String[] { "a", "fails", "b" }) {
			forked.add(new ISafeRunnable() {
				public void run() {
					if (name.equals("fails"))
						throw new IllegalStateException(name);
					// The test thread is expected to be named "main", which is how "here" is told
					// apart from "forked".
					runs.add(name + (Thread.currentThread().getName().equals("main") ? " here" : " forked"));
				}

				public void handleException(Throwable exception) {
					runs.add("handled " + exception.getMessage());
				}
			});
		}
		// join waits for the forked runnables before the recorded list is checked.
		forked.join();
		assertArrayEquals(new Object[] { "a forked", "handled fails", "b forked" }, runs.toArray());
		runs.clear();
		// This dispatcher runs the runnable on the caller's thread during add, so no join is
		// needed before the check.
		new EventDispatcher(true).add(new ISafeRunnable() {
			public void run() {
				runs.add(Thread.currentThread().getName());
			}

			public void handleException(Throwable exception) {
			}
		});
		assertEquals(Arrays.asList(Thread.currentThread().getName()), runs);
	}
}
