/*
 * Checks that the client link detector helper keeps the work item type, attachment and comment
 * names for each connected project area, and refreshes them when the connected set or a project
 * area changes. Installing the auditable client library installs the helper. The test then gives
 * the helper a connection state manager backed by a list it can grow, and polls until the
 * background refresh job is idle and the expected state holds. The default locale is switched
 * midway so the refreshed names come back translated; it is restored, and the detector cleaned up,
 * in a finally block.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

import com.ibm.team.foundation.common.TextLinkDetector;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.workitem.client.internal.AuditableClient;
import com.ibm.team.workitem.client.internal.ClientLinkDetectorHelper;
import com.ibm.team.workitem.client.internal.ClientLinkDetectorHelper.IConnectionStateManager;
import com.ibm.team.workitem.common.internal.linkdetection.WorkItemTextLinkDetector;
import com.ibm.team.workitem.common.internal.linkdetection.WorkItemTextLinkDetector.ILinkDetectorHelper;

public class LinkDetectorTest {

	/**
	 * Counts the change notifications the helper sends to this detector. It is volatile because
	 * the refresh job raises it on another thread while the test polls it; the test only checks
	 * that it became non-zero.
	 */
	private static class Detector extends TextLinkDetector {
		volatile int fChanges;

		@Override
		public void linkDetectorChanged() {
			fChanges++;
		}
	}

	/** Waits until the condition holds with no update of the names running (the names are refreshed by a job). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 200 times at 50 ms, about ten seconds, and stops early once no refresh job
		// is active and the condition holds. The final assertion rechecks only the condition, so a
		// timeout fails the test instead of returning quietly.
		for (int i = 0; i < 200 && !(idle() && condition.getAsBoolean()); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private static boolean idle() throws InterruptedException {
		// A null family asks the job manager for every job. The refresh job is matched by its
		// display name, and any state other than NONE (waiting, sleeping or running) counts as
		// busy.
		for (Job job : Job.getJobManager().find(null))
			if (job.getName().equals("Updating work item types for link detection") && job.getState() != Job.NONE)
				return false;
		return true;
	}

	@Test
	public void namesOfEachProjectAreaFollowChanges() throws Exception {
		final ITeamRepository repo = Fixture.login("link-detection", "alice");
		final IProjectArea area = Fixture.projectArea(repo);
		// Stays null if no project area is named "Sandbox"; the second half of the test needs it
		// to be found.
		IProjectArea sandbox = null;
		for (IProjectArea each : ((IProcessItemService) repo.getClientLibrary(IProcessItemService.class)).findAllProjectAreas(null, MONITOR))
			if ("Sandbox".equals(each.getName()))
				sandbox = each;
		// Copy-on-write, so the refresh job can read the list while the test adds the sandbox to
		// it.
		final List<IProjectAreaHandle> connected = new CopyOnWriteArrayList<IProjectAreaHandle>(Arrays.asList(area));
		AuditableClient client = (AuditableClient) repo.getClientLibrary(IAuditableClient.class); // installs the helper
		ILinkDetectorHelper helper = WorkItemTextLinkDetector.getClientHelper();
		// Identity check: the helper that the client library installed statically must be the
		// singleton the test configures below.
		assertTrue(helper == ClientLinkDetectorHelper.getInstance());
		final Detector detector = new Detector();
		helper.initialize(detector);
		Locale locale = Locale.getDefault();
		try {
			ClientLinkDetectorHelper.getInstance().connectionEventOccurred(repo); // as on connecting: listens to its project areas
			// Reports the growing list only for this repository and an empty list for any other.
			// The one-argument form delegates with a null monitor, and no area names are supplied,
			// so the helper has to fetch them itself.
			ClientLinkDetectorHelper.getInstance().setConnectionStateManager(new IConnectionStateManager() {
				public List<? extends IProjectAreaHandle> getConnectedProjectAreas(ITeamRepository repository) {
					return getConnectedProjectAreas(repository, null);
				}

				public List<? extends IProjectAreaHandle> getConnectedProjectAreas(ITeamRepository repository, IProgressMonitor monitor) {
					return repository == repo ? connected : Collections.<IProjectAreaHandle> emptyList();
				}

				public String getProjectAreaName(IProjectAreaHandle handle) {
					return null;
				}
			});
			// Copy for use in the lambdas, which need an effectively final variable.
			final ILinkDetectorHelper h = helper;
			// The first run must both take the area under management and notify the detector
			// before its names are read.
			waitFor(() -> h.isManaged(area) && detector.fChanges > 0);
			assertEquals(Arrays.asList("Defect", "Enhancement", "rfe", "Task"), helper.getAllTypeNames(area));
			// A null area asks for the names of all managed areas, which must include those of the
			// first area.
			assertTrue(helper.getAllTypeNames(null).containsAll(helper.getAllTypeNames(area)));
			assertEquals(Collections.singleton("attachment"), helper.getAttachmentNames(area));
			assertEquals(Collections.singleton("comment"), helper.getComments(area));

			// a German user connects to the sandbox and initializes it: the project area change brings a new run
			Locale.setDefault(Locale.GERMAN);
			final IProjectArea added = sandbox;
			// Not managed yet: it is neither in the connected list nor processed by a run.
			assertFalse(helper.isManaged(added));
			connected.add(added);
			// Adding to the list only makes the sandbox eligible; the project area change from
			// initializing it is what starts the new run.
			client.initializeProjectArea(added, MONITOR);
			waitFor(() -> h.isManaged(added));
			assertEquals(Arrays.asList("Bug"), helper.getAllTypeNames(added));
			assertEquals(Collections.singleton("Anhang"), helper.getAttachmentNames(added));
			// The new run also refreshed the area that was already managed, so its comment name
			// now comes back in German as well.
			assertEquals(Collections.singleton("Kommentar"), helper.getComments(area));
		} finally {
			// Both the locale and the detector registration are global, so they are restored even
			// when an assertion fails.
			Locale.setDefault(locale);
			helper.cleanUp(detector);
		}
	}
}
