/*
 * Tests deleting work items three ways: through the client, through the working copy manager for a
 * list, and through a connected working copy, which also tells its listeners. Every deleted item
 * must then fail to fetch. A batch delete reports one status per item, so one failure does not
 * stop the rest.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

public class WorkItemDeleteTest {

	private static IWorkItemClient client(ITeamRepository repo) {
		return (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
	}

	/**
	 * Creates a defect with the given summary by running an operation on a new item and returns
	 * its handle; the other test classes reuse it.
	 */
	static IWorkItemHandle create(IProjectArea area, final String summary) throws Exception {
		return new WorkItemOperation("Create") {
			@Override
			protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) {
				workingCopy.getWorkItem().setHTMLSummary(XMLString.createFromPlainText(summary));
			}
		}.run(area, "defect", MONITOR);
	}

	/**
	 * Passes only if fetching the item throws ItemNotFoundException; a fetch that succeeds fails
	 * the test.
	 */
	private static void assertGone(ITeamRepository repo, IWorkItemHandle handle) throws Exception {
		try {
			client(repo).fetchCurrentWorkItem(handle, IWorkItem.SMALL_PROFILE, MONITOR);
			fail("deleted");
		} catch (ItemNotFoundException expected) {
		}
	}

	@Test
	public void deletesThroughTheClientTheManagerAndTheWorkingCopy() throws Exception {
		ITeamRepository repo = Fixture.login("delete", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemHandle a = create(area, "a"), b = create(area, "b"), c = create(area, "c"), d = create(area, "d");
		IWorkItemClient client = client(repo);
		assertTrue(client.deleteWorkItem(a, MONITOR).isOK());
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		// The manager answers one status per handle in input order, so index 1 is the status for
		// c.
		assertTrue(manager.delete(Arrays.asList(b, c), MONITOR).get(1).isOK());
		manager.connect(d, IWorkItem.FULL_PROFILE, MONITOR);
		WorkItemWorkingCopy copy = manager.getWorkingCopy(d);
		final List<String> events = new ArrayList<String>();
		// Records event types so the delete can be shown to send exactly one deleted event.
		copy.addWorkingCopyListener(event -> events.add(event.getType()));
		assertTrue(copy.delete(MONITOR).isOK());
		assertEquals(Arrays.asList("deleted"), events);
		// Releases the connection made above before the items are checked on the server.
		manager.disconnect(d);
		for (IWorkItemHandle handle : Arrays.asList(a, b, c, d)) {
			assertGone(repo, handle);
		}
		// An empty list still answers a list whose first status is OK, for both the client and the
		// manager.
		assertTrue(client.deleteWorkItems(Collections.<IWorkItemHandle> emptyList(), MONITOR).get(0).isOK());
		assertTrue(manager.delete(Collections.<IWorkItemHandle> emptyList(), MONITOR).get(0).isOK());
	}

	@Test
	public void eachItemGetsItsOwnStatus() throws Exception {
		ITeamRepository repo = Fixture.login("delete-partial", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemHandle gone = create(area, "gone"), kept = create(area, "kept"), deleted = create(area, "deleted");
		IWorkItemClient client = client(repo);
		assertTrue(client.deleteWorkItem(gone, MONITOR).isOK());
		// gone was already deleted, so its status at index 0 is an error, while deleted at index 1
		// still succeeds.
		List<IDetailedStatus> status = client.deleteWorkItems(Arrays.asList(gone, deleted), MONITOR);
		assertEquals(IStatus.ERROR, status.get(0).getSeverity());
		assertTrue(status.get(1).isOK());
		assertGone(repo, deleted);
		// The item not named in the batch keeps its summary.
		assertEquals("kept", client.fetchCurrentWorkItem(kept, IWorkItem.FULL_PROFILE, MONITOR).getHTMLSummary().getPlainText());
	}
}
