/*
 * Tests the change events that work item listeners receive, from the client and from a working
 * copy manager. A Recorder collects attribute and dependency events under its own lock and lets
 * the test wait for the nth one, since delivery is asynchronous. The tests save through another
 * manager, through the server's service and through the client. They then check old and new
 * values, the local or remote change type, and the dependent attribute impact, which is recomputed
 * when severity changes.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.client.internal.WorkItemWorkingCopyManager;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.ChangeDetails;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;

public class WorkItemEventsTest {

	/** Collects the events of a listener; waits for the asynchronous ones. */
	private static class Recorder implements IWorkItemListener {
		/**
		 * Attribute change events in arrival order, guarded by the Recorder's lock.
		 */
		final List<WorkItemChangeEvent> fChanges = new ArrayList<WorkItemChangeEvent>();
		/**
		 * Dependency events in arrival order, under the same lock.
		 */
		final List<WorkItemChangeEvent> fDependencies = new ArrayList<WorkItemChangeEvent>();

		/**
		 * Called from the dispatching thread; notifyAll wakes any await waiting for a count.
		 */
		public synchronized void workItemAttributeChanged(WorkItemChangeEvent event) {
			fChanges.add(event);
			notifyAll();
		}

		public synchronized void workItemAttributeDependencyChanged(WorkItemChangeEvent event) {
			fDependencies.add(event);
			notifyAll();
		}

		/**
		 * Waits up to 10 seconds, in steps of at most 100 ms, until the list holds count events,
		 * then returns the one at index count minus 1. wait releases the lock so that listeners
		 * can add events meanwhile. If the deadline passes first, get throws
		 * IndexOutOfBoundsException and the test fails.
		 */
		synchronized WorkItemChangeEvent await(List<WorkItemChangeEvent> events, int count) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (events.size() < count && System.currentTimeMillis() < end) {
				wait(100);
			}
			return events.get(count - 1);
		}
	}

	private static IWorkItemClient client(ITeamRepository repo) {
		return (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
	}

	/**
	 * Reads the old and new value of one attribute from the event, with summaries and literals
	 * turned into plain strings so they compare with string lists.
	 */
	private static Object[] values(WorkItemChangeEvent event, String attributeId) {
		ChangeDetails details = event.getAttributeChangeDetails(attributeId, ChangeDetails.class);
		return new Object[] { text(details.getOldValue()), text(details.getNewValue()) };
	}

	/**
	 * An XMLString gives its plain text and an Identifier its string id; any other value, null
	 * included, passes through unchanged.
	 */
	private static Object text(Object value) {
		return value instanceof XMLString ? ((XMLString) value).getPlainText() : value instanceof Identifier ? ((Identifier<?>) value).getStringIdentifier() : value;
	}

	@Test
	public void clientListenersHearSavesWithOldAndNewValues() throws Exception {
		ITeamRepository repo = Fixture.login("events-client", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemClient client = client(repo);
		Recorder recorder = new Recorder();
		client.addWorkItemListener(recorder);
		IWorkItemHandle handle = WorkItemDeleteTest.create(area, "Before");
		// Creating the item already sends the first change event, and that event affects the
		// summary.
		assertTrue(recorder.await(recorder.fChanges, 1).affects(IWorkItem.SUMMARY_PROPERTY));
		IAttribute severity = client.findAttribute(area, IWorkItem.SEVERITY_PROPERTY, MONITOR);

		// A separate manager makes the edit; the listener sits on the client, not on this manager,
		// and still hears the save.
		IWorkItemWorkingCopyManager other = client.createWorkingCopyManager("other", true);
		other.connect(handle, IWorkItem.FULL_PROFILE, MONITOR);
		IWorkItem item = other.getWorkingCopy(handle).getWorkItem();
		item.setHTMLSummary(XMLString.createFromPlainText("After"));
		item.setValue(severity, Identifier.create(ILiteral.class, "severity.literal.l5"));
		assertTrue(other.getWorkingCopy(handle).save(MONITOR).isOK());
		other.disconnect(handle);
		// The second event carries both changes of the one save: summary Before to After and
		// severity to l5.
		WorkItemChangeEvent event = recorder.await(recorder.fChanges, 2);
		assertTrue(event.affects(handle));
		assertEquals(Arrays.asList("Before", "After"), Arrays.asList(values(event, IWorkItem.SUMMARY_PROPERTY)));
		assertEquals("severity.literal.l5", values(event, IWorkItem.SEVERITY_PROPERTY)[1]);
		// Changing severity also sends a dependency event that names impact as the dependent.
		WorkItemChangeEvent dependency = recorder.await(recorder.fDependencies, 1);
		assertEquals(Arrays.asList("com.example.impact"), Arrays.asList(dependency.getAffectedDependents()));

		// another writer saves through the server's service; the client hears of it when it fetches the item
		IWorkItem copy = (IWorkItem) client.fetchCurrentWorkItem(handle, IWorkItem.FULL_PROFILE, MONITOR).getWorkingCopy();
		copy.setHTMLSummary(XMLString.createFromPlainText("Elsewhere"));
		MultiSaveParameterDTO parameter = RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
		parameter.getSaveParameters().add(Utils.createSaveParameter(copy, null, null, Collections.<String> emptySet()));
		((IWorkItemRepositoryService) ((IClientLibraryContext) repo).getServiceInterface(IWorkItemRepositoryService.class)).save(parameter);
		client.fetchCurrentWorkItem(handle, IWorkItem.FULL_PROFILE, MONITOR);
		// The third event compares After, the last summary the client knew, with Elsewhere;
		// severity is not reported because only the summary changed.
		event = recorder.await(recorder.fChanges, 3);
		assertEquals(Arrays.asList("After", "Elsewhere"), Arrays.asList(values(event, IWorkItem.SUMMARY_PROPERTY)));
		assertTrue(event.affects(IWorkItem.SUMMARY_PROPERTY) && !event.affects(IWorkItem.SEVERITY_PROPERTY));
		client.removeWorkItemListener(recorder);
	}

	@Test
	public void managerListenersHearLocalAndRemoteChangesAndDependentsAreRecomputed() throws Exception {
		ITeamRepository repo = Fixture.login("events-manager", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemHandle handle = WorkItemDeleteTest.create(area, "Before");
		IWorkItemClient client = client(repo);
		IAttribute severity = client.findAttribute(area, IWorkItem.SEVERITY_PROPERTY, MONITOR);
		// impact is the custom attribute that depends on severity.
		IAttribute impact = client.findAttribute(area, "com.example.impact", MONITOR);
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		Recorder recorder = new Recorder();
		// The listener is on the manager, so it hears edits of the manager's connected copies as
		// they happen.
		manager.addWorkItemListener(recorder);
		manager.connect(handle, IWorkItem.FULL_PROFILE, MONITOR);
		IWorkItem item = manager.getWorkingCopy(handle).getWorkItem();
		// Impact is set to none first, so the recomputation caused by the severity change below
		// can be observed.
		item.setValue(impact, Identifier.create(ILiteral.class, "impact.literal.none"));
		item.setValue(severity, Identifier.create(ILiteral.class, "severity.literal.l5"));
		WorkItemChangeEvent dependency = recorder.await(recorder.fDependencies, 1);
		// The dependency event maps impact to the attribute whose change triggered it: severity.
		assertEquals(Arrays.asList(IWorkItem.SEVERITY_PROPERTY), Arrays.asList(dependency.getChangedDependencies("com.example.impact")));
		long end = System.currentTimeMillis() + 10000;
		// Recomputation runs asynchronously, so this polls for up to 10 seconds until impact
		// becomes high.
		while (!"impact.literal.high".equals(text(item.getValue(impact))) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("impact.literal.high", text(item.getValue(impact)));
		assertTrue(manager.getWorkingCopy(handle).save(MONITOR).isOK());

		// a dependent that the item carries but has not set yet is computed as well
		IWorkItemHandle unsetHandle = WorkItemDeleteTest.create(area, "Unset");
		((WorkItemClient) client).updateWorkItemAttributes(Collections.singletonList(unsetHandle), MONITOR); // the item now carries the custom attributes
		// connectCurrent takes the state that the update above stored, so the copy carries the
		// custom attributes.
		manager.connectCurrent(unsetHandle, IWorkItem.FULL_PROFILE, MONITOR);
		IWorkItem unset = manager.getWorkingCopy(unsetHandle).getWorkItem();
		// impact is present on the item but unset, which is the case under test.
		assertTrue(unset.hasAttribute(impact) && !unset.isAttributeSet(impact));
		unset.setValue(severity, Identifier.create(ILiteral.class, "severity.literal.l5"));
		// Setting severity must set impact too, even though impact had no value; the test waits
		// until it is set.
		ResolvedWorkItemTest.waitFor(() -> unset.isAttributeSet(impact));
		assertEquals("impact.literal.high", text(unset.getValue(impact)));
		manager.disconnect(unsetHandle);

		((WorkItemWorkingCopyManager) manager).joinEventDispatcher();
		// The dispatcher has been joined, so every local event is already recorded and before
		// counts them.
		int before = recorder.fChanges.size();
		IWorkItem copy = (IWorkItem) client.fetchCurrentWorkItem(handle, IWorkItem.FULL_PROFILE, MONITOR).getWorkingCopy();
		copy.setHTMLSummary(XMLString.createFromPlainText("Elsewhere"));
		// This save goes through the client, not the manager, so the connected copy sees it as a
		// change from elsewhere.
		assertTrue(client.saveWorkItem(copy, null, MONITOR).isOK());
		((WorkItemWorkingCopyManager) manager).joinEventDispatcher();
		// Joining the dispatcher again lets the remote event arrive; it must be the next one after
		// before.
		WorkItemChangeEvent remote = recorder.await(recorder.fChanges, before + 1);
		assertEquals(WorkItemChangeEvent.REMOTE_CHANGE, remote.getAttributeChangeType(IWorkItem.SUMMARY_PROPERTY));
		// The connected copy itself takes the new summary from the server.
		assertEquals("Elsewhere", item.getHTMLSummary().getPlainText());
		manager.disconnect(handle);
	}
}
