/*
 * Tests the main work item flows of the client. It covers creating and editing through operations
 * and working copies, workflow actions, stale saves and merges, and revert and refresh. It also
 * covers connection counting, events, read-only managers, copying attributes, the process
 * configuration and the single save. Most tests create items with Summarize, connect them in the
 * client's working copy manager, change them, and compare the working copy with what fetch reads
 * back from the server. changeElsewhere plays a second writer that saves through the client's
 * single save, so a connected copy becomes stale or merges the change.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.client.internal.WorkItemWorkingCopyManager;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.MultiStaleDataException;

public class WorkItemTest {

	private static IWorkItemClient client(ITeamRepository repo) {
		return (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
	}

	/**
	 * Wraps plain text as an XMLString for summaries and descriptions.
	 */
	private static XMLString text(String plain) {
		return XMLString.createFromPlainText(plain);
	}

	/** Sets the summary of each item it runs on. */
	private static class Summarize extends WorkItemOperation {
		/**
		 * The summary that each run writes into its working copy.
		 */
		private final String fSummary;

		Summarize(String summary) {
			// Passes the full profile, so the operation loads the items it edits with all
			// attributes.
			super("Summarize", IWorkItem.FULL_PROFILE);
			fSummary = summary;
		}

		@Override
		protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) {
			workingCopy.getWorkItem().setHTMLSummary(text(fSummary));
		}
	}

	/**
	 * Reads the current server state, so assertions see what was saved rather than a working copy.
	 */
	private static IWorkItem fetch(ITeamRepository repo, IWorkItemHandle handle) throws TeamRepositoryException {
		return client(repo).fetchCurrentWorkItem(handle, IWorkItem.FULL_PROFILE, MONITOR);
	}

	private static String summary(ITeamRepository repo, IWorkItemHandle handle) throws TeamRepositoryException {
		return fetch(repo, handle).getHTMLSummary().getPlainText();
	}

	/** Connects the item in the manager and answers its working copy. */
	private static WorkItemWorkingCopy connect(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle) throws TeamRepositoryException {
		// Each call adds one connection for the handle, which the test matches with a disconnect.
		manager.connect(handle, IWorkItem.FULL_PROFILE, MONITOR);
		return manager.getWorkingCopy(handle);
	}

	/** Another writer changes the item on the server (through the single save). */
	private static void changeElsewhere(ITeamRepository repo, IWorkItemHandle handle, String summary) throws TeamRepositoryException {
		// getWorkingCopy on the fetched item gives an editable copy outside any manager;
		// saveWorkItem with a null action stores it.
		IWorkItem copy = (IWorkItem) fetch(repo, handle).getWorkingCopy();
		copy.setHTMLSummary(text(summary));
		assertTrue(client(repo).saveWorkItem(copy, null, MONITOR).isOK());
	}

	@Test
	public void createsWorkItemsWithTheNextNumbers() throws Exception {
		ITeamRepository repo = Fixture.login("wi-create", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		// run on a project area and a type name creates a new item and returns its handle; being
		// the first, it gets number 1.
		IWorkItemHandle first = new Summarize("First").run(area, "defect", MONITOR);
		IWorkItemType task = client(repo).findWorkItemType(area, "task", MONITOR);
		// run on a list of types creates one item per entry, here two tasks.
		List<?> more = new Summarize("More").run(Arrays.asList(task, task), MONITOR);
		// runInJob returns a scheduled job; join waits for it, and its result must be OK.
		Job job = new Summarize("In a job").runInJob(area, "defect");
		job.join();
		assertTrue(job.getResult().isOK());

		IWorkItem item = fetch(repo, first);
		assertEquals(1, item.getId());
		assertEquals("First", item.getHTMLSummary().getPlainText());
		assertEquals("defect", item.getWorkItemType());
		assertEquals("defect.state.new", item.getState2().getStringIdentifier());
		assertTrue(item.getCreator().sameItemId(repo.loggedInContributor()));
		IWorkItem last = client(repo).resolveWorkItem((IWorkItemHandle) more.get(1), IWorkItem.FULL_PROFILE, MONITOR);
		// more.get(1) is the second task, so after the defect and the first task its number is 3.
		assertEquals(3, last.getId());
		assertEquals("task.state.open", last.getState2().getStringIdentifier());
		assertEquals("More", last.getHTMLSummary().getPlainText());
	}

	@Test
	public void editsThroughOperations() throws Exception {
		ITeamRepository repo = Fixture.login("wi-edit", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemHandle a = new Summarize("a").run(area, "defect", MONITOR);
		IWorkItemHandle b = new Summarize("b").run(area, "defect", MONITOR);
		// run on an array of handles edits each existing item and saves it.
		new Summarize("both").run(new IWorkItemHandle[] { a, b }, MONITOR);
		assertEquals("both", summary(repo, a));
		assertEquals("both", summary(repo, b));
		// runInSystemJob edits the existing item in a job; editing keeps its number 2.
		Job job = new Summarize("system").runInSystemJob(b);
		job.join();
		assertTrue(job.getResult().isOK());
		assertEquals("system", summary(repo, b));
		assertEquals(2, fetch(repo, b).getId());
	}

	@Test
	public void operationSavesOnlyCopiesCleanBefore() throws Exception {
		ITeamRepository repo = Fixture.login("wi-edit-dirty", "alice");
		IWorkItemHandle handle = new Summarize("clean").run(Fixture.projectArea(repo), "defect", MONITOR);
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		// Leaves a pending description change in the shared working copy, so the copy is dirty
		// before the operation runs.
		connect(manager, handle).getWorkItem().setHTMLDescription(text("pending"));
		// The operation edits the same copy but does not save it, because the copy was dirty
		// before.
		new Summarize("not saved").run(handle, MONITOR);
		assertEquals("clean", summary(repo, handle));
		// The operation's summary stays in the copy alongside the pending change, unsaved.
		assertEquals("not saved", manager.getWorkingCopy(handle).getWorkItem().getHTMLSummary().getPlainText());
		manager.disconnect(handle);
	}

	@Test
	public void workingCopySavesChangedAttributes() throws Exception {
		ITeamRepository repo = Fixture.login("wi-copy", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemClient client = client(repo);
		IWorkItemHandle handle = new Summarize("Existing").run(area, "defect", MONITOR);
		// The cached full-profile item, kept to show that the save updates it in place.
		IWorkItem shared = fetch(repo, handle);
		// State id before the save, compared with the one after.
		UUID before = shared.getStateId();
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		WorkItemWorkingCopy copy = connect(manager, handle);
		IWorkItem item = copy.getWorkItem();
		IAttribute customer = client.findAttribute(area, "com.example.customer", MONITOR);
		IAttribute impact = client.findAttribute(area, "com.example.impact", MONITOR);
		item.setHTMLSummary(text("Connected"));
		item.setHTMLDescription(text("Described"));
		item.setOwner(repo.loggedInContributor());
		// customer is a custom string attribute; impact is a custom enumeration set by literal id.
		item.setValue(customer, "ACME");
		item.setValue(impact, Identifier.create(ILiteral.class, "impact.literal.high"));
		assertTrue(copy.isDirty());
		assertTrue(copy.save(MONITOR).isOK());
		assertFalse(copy.isDirty());

		// The cache still holds the same instance, which now has a new state id after the save.
		assertTrue(shared == client.getAuditableCommon().findCachedAuditable(handle, IWorkItem.FULL_PROFILE) && !before.equals(shared.getStateId()));
		// The working copy records that new state as its predecessor.
		assertEquals(shared.getStateId(), ((Auditable) item).getWorkingCopyPredecessor());
		// The cached state and the working copy must agree on every saved attribute.
		for (IWorkItem state : Arrays.asList(shared, item)) {
			assertEquals("Connected", state.getHTMLSummary().getPlainText());
			assertEquals("Described", state.getHTMLDescription().getPlainText());
			assertTrue(state.getOwner().sameItemId(repo.loggedInContributor()));
			assertEquals("ACME", state.getValue(customer));
			assertEquals("impact.literal.high", ((Identifier<?>) state.getValue(impact)).getStringIdentifier());
		}
		manager.disconnect(handle);
	}

	@Test
	public void workflowActionMovesTheState() throws Exception {
		ITeamRepository repo = Fixture.login("wi-action", "alice");
		IWorkItemHandle handle = new Summarize("To resolve").run(Fixture.projectArea(repo), "defect", MONITOR);
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		WorkItemWorkingCopy copy = connect(manager, handle);
		copy.setWorkflowAction("defect.action.resolve");
		assertTrue(copy.save(MONITOR).isOK());
		IWorkItem item = copy.getWorkItem();
		// Saving with resolve moves the item from new to resolved, sets the resolution to fixed
		// and the resolver to the logged-in user.
		assertEquals("defect.state.resolved", item.getState2().getStringIdentifier());
		assertEquals("defect.resolution.fixed", item.getResolution2().getStringIdentifier());
		assertTrue(item.getResolver().sameItemId(repo.loggedInContributor()));
		assertEquals("Fixed", client(repo).findWorkflowInfo(item, MONITOR).getResolutionName(item.getResolution2()));
		// The action is cleared after a successful save.
		assertNull(copy.getWorkflowAction());

		// Reopen moves the item to reopened and leaves no resolution on the server.
		copy.setWorkflowAction("defect.action.reopen");
		assertTrue(copy.save(MONITOR).isOK());
		assertEquals("defect.state.reopened", fetch(repo, handle).getState2().getStringIdentifier());
		assertNull(fetch(repo, handle).getResolution2());
		manager.disconnect(handle);
	}

	@Test
	public void refusedActionFailsTheSave() throws Exception {
		ITeamRepository repo = Fixture.login("wi-refused", "alice");
		IWorkItemHandle handle = new Summarize("New").run(Fixture.projectArea(repo), "defect", MONITOR);
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		WorkItemWorkingCopy copy = connect(manager, handle);
		copy.getWorkItem().setHTMLSummary(text("Verified too early"));
		// The assertions expect verify to be refused for an item in the new state.
		copy.setWorkflowAction("defect.action.verify");
		IStatus status = copy.save(MONITOR);
		// A refused action comes back as an error status, not an exception.
		assertEquals(IStatus.ERROR, status.getSeverity());
		// The copy stays dirty with both changes, while the server keeps the old summary and
		// state.
		assertTrue(copy.isDirty());
		assertEquals("New", summary(repo, handle));
		assertEquals("defect.state.new", fetch(repo, handle).getState2().getStringIdentifier());
		manager.disconnect(handle);
	}

	@Test
	public void staleSaveIsReportedAndRefreshWithCurrentTakesTheServerState() throws Exception {
		ITeamRepository repo = Fixture.login("wi-stale", "alice");
		IWorkItemHandle handle = new Summarize("Base").run(Fixture.projectArea(repo), "defect", MONITOR);
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		WorkItemWorkingCopy copy = connect(manager, handle);
		copy.getWorkItem().setHTMLSummary(text("Mine"));
		// Another save of the same summary attribute makes the connected copy stale.
		changeElsewhere(repo, handle, "Theirs");
		assertTrue(copy.isStale());
		try {
			// Saving the stale copy through the manager throws MultiStaleDataException and stores
			// nothing.
			manager.save(new WorkItemWorkingCopy[] { copy }, MONITOR);
			fail("stale save");
		} catch (MultiStaleDataException expected) {
		}
		assertEquals("Theirs", summary(repo, handle));
		// refreshWithCurrent takes the server state and drops the local change, leaving the copy
		// clean and current.
		manager.refreshWithCurrent(handle, MONITOR);
		assertEquals("Theirs", copy.getWorkItem().getHTMLSummary().getPlainText());
		assertFalse(copy.isDirty());
		assertFalse(copy.isStale());
		manager.disconnect(handle);
	}

	@Test
	public void changesElsewhereMergeIntoAWorkingCopy() throws Exception {
		ITeamRepository repo = Fixture.login("wi-merge", "alice");
		IWorkItemHandle handle = new Summarize("Base").run(Fixture.projectArea(repo), "defect", MONITOR);
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		WorkItemWorkingCopy copy = connect(manager, handle);
		// The local change is on the description while the remote one below is on the summary, so
		// the two do not clash.
		copy.getWorkItem().setHTMLDescription(text("Mine"));
		changeElsewhere(repo, handle, "Theirs");
		// No shared attribute changed, so the copy is not stale and already shows the remote
		// summary.
		assertFalse(copy.isStale());
		assertEquals("Theirs", copy.getWorkItem().getHTMLSummary().getPlainText());
		assertTrue(copy.save(MONITOR).isOK());
		assertEquals("Theirs", summary(repo, handle));
		// The save stores the local description on top of the remote summary.
		assertEquals("Mine", fetch(repo, handle).getHTMLDescription().getPlainText());

		copy.getWorkItem().setHTMLSummary(text("Mine"));
		changeElsewhere(repo, handle, "Theirs again");
		// Now both sides changed the summary, so the copy is stale.
		assertTrue(copy.isStale());
		((WorkItemWorkingCopyManager) manager).mergeWithCurrent(handle, true, MONITOR);
		// After the merge the copy is current and shows the server's summary instead of Mine.
		assertFalse(copy.isStale());
		assertEquals("Theirs again", copy.getWorkItem().getHTMLSummary().getPlainText());
		manager.disconnect(handle);
	}

	@Test
	public void revertAndRefreshDropLocalChanges() throws Exception {
		ITeamRepository repo = Fixture.login("wi-revert", "alice");
		IWorkItemHandle handle = new Summarize("Saved").run(Fixture.projectArea(repo), "defect", MONITOR);
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		WorkItemWorkingCopy copy = connect(manager, handle);
		copy.getWorkItem().setHTMLSummary(text("Changed"));
		copy.setWorkflowAction("defect.action.resolve");
		// revert drops both the attribute change and the pending workflow action.
		manager.revert(handle);
		assertEquals("Saved", copy.getWorkItem().getHTMLSummary().getPlainText());
		assertFalse(copy.isDirty());
		assertNull(copy.getWorkflowAction());
		copy.getWorkItem().setHTMLSummary(text("Changed again"));
		// refresh also throws away the unsaved summary.
		manager.refresh(handle);
		assertEquals("Saved", copy.getWorkItem().getHTMLSummary().getPlainText());
		manager.disconnect(handle);
	}

	@Test
	public void connectionsAreCountedPerManager() throws Exception {
		ITeamRepository repo = Fixture.login("wi-connect", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemHandle a = new Summarize("a").run(area, "defect", MONITOR);
		IWorkItemHandle b = new Summarize("b").run(area, "defect", MONITOR);
		// A separate manager, so a starts with no connection here, as the first connectLocal
		// shows.
		IWorkItemWorkingCopyManager manager = client(repo).createWorkingCopyManager("test", true);
		// connectLocal answers false while the item is not connected in this manager.
		assertFalse(manager.connectLocal(a, IWorkItem.SMALL_PROFILE));
		manager.connect(a, IWorkItem.SMALL_PROFILE, MONITOR);
		// Once the item is connected with the small profile, connectLocal succeeds for that
		// profile.
		assertTrue(manager.connectLocal(a, IWorkItem.SMALL_PROFILE));
		// It fails for the full profile, which has not been loaded.
		assertFalse(manager.connectLocal(a, IWorkItem.FULL_PROFILE));
		manager.connect(Arrays.asList(a, b), IWorkItem.FULL_PROFILE, MONITOR);
		// Connecting again with the full profile completes the loaded item.
		assertTrue(manager.getWorkingCopy(a).getWorkItem().isComplete());
		changeElsewhere(repo, b, "remote");
		// connectCurrent fetches again, so b's copy shows the remote summary.
		manager.connectCurrent(Arrays.asList(a, b), IWorkItem.FULL_PROFILE, MONITOR);
		assertEquals("remote", manager.getWorkingCopy(b).getWorkItem().getHTMLSummary().getPlainText());
		// a has four connections (connect, connectLocal, connect, connectCurrent) and b has two,
		// so a is disconnected four times and b twice.
		for (IWorkItemHandle handle : Arrays.asList(a, a, a, a, b, b)) {
			manager.disconnect(handle);
		}
		for (IWorkItemHandle handle : Arrays.asList(a, b)) {
			// With every connection released, getWorkingCopy fails with AssertionFailedException.
			try {
				manager.getWorkingCopy(handle);
				fail("disconnected");
			} catch (AssertionFailedException expected) {
			}
		}
	}

	@Test
	public void compoundChangesAreOneEventAndListenersHearSaves() throws Exception {
		ITeamRepository repo = Fixture.login("wi-events", "alice");
		IWorkItemHandle handle = new Summarize("Before").run(Fixture.projectArea(repo), "defect", MONITOR);
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		final List<WorkItemChangeEvent> changes = new ArrayList<WorkItemChangeEvent>();
		final List<String> events = new ArrayList<String>();
		manager.addWorkItemListener(new IWorkItemListener() {
			public void workItemAttributeChanged(WorkItemChangeEvent event) {
				changes.add(event);
			}

			public void workItemAttributeDependencyChanged(WorkItemChangeEvent event) {
			}
		});
		WorkItemWorkingCopy copy = connect(manager, handle);
		copy.addWorkingCopyListener(new IWorkingCopyListener() {
			public void workingCopyEvent(WorkingCopyEvent event) {
				events.add(event.getType());
			}
		});
		// Changes made between begin and end are reported as one event.
		manager.beginCompoundWorkItemChange(handle);
		copy.getWorkItem().setHTMLSummary(text("After"));
		copy.getWorkItem().setHTMLDescription(text("Described"));
		manager.endCompoundWorkItemChange(handle);
		assertTrue(copy.save(MONITOR).isOK());
		((WorkItemWorkingCopyManager) manager).joinEventDispatcher();
		// The first event holds both the summary and the description change, marked as local.
		WorkItemChangeEvent first = changes.get(0);
		assertTrue(first.affects(IWorkItem.SUMMARY_PROPERTY) && first.affects(IWorkItem.DESCRIPTION_PROPERTY));
		assertEquals(WorkItemChangeEvent.LOCAL_CHANGE, first.getAttributeChangeType(IWorkItem.SUMMARY_PROPERTY));
		// The copy's listener hears the dirty flag set, the save begin and end, and the dirty flag
		// cleared, in that order.
		assertEquals(Arrays.asList(WorkingCopyEvent.DIRTY_STATE_CHANGED, WorkingCopyEvent.ABOUT_TO_BE_SAVED, WorkingCopyEvent.SAVED,
				WorkingCopyEvent.DIRTY_STATE_CHANGED), events);

		// a compound change that brings no event still wakes a thread that joins the dispatcher
		manager.beginCompoundWorkItemChange(handle);
		// A separate thread joins the dispatcher while the compound change is open.
		final WorkItemWorkingCopyManager joining = (WorkItemWorkingCopyManager) manager;
		Thread join = new Thread(() -> joining.joinEventDispatcher());
		join.start();
		// Waits up to 2 seconds (200 steps of 10 ms) until the thread blocks.
		for (int i = 0; i < 200 && join.getState() != Thread.State.WAITING; i++)
			Thread.sleep(10);
		// Ending a compound change with no edits sends no event, yet it must release the joining
		// thread within 5 seconds.
		manager.endCompoundWorkItemChange(handle);
		join.join(5000);
		assertFalse(join.isAlive());
		manager.disconnect(handle);
	}

	@Test
	public void readOnlyManagersDoNotOverwriteWriters() throws Exception {
		ITeamRepository repo = Fixture.login("wi-readonly", "alice");
		IWorkItemHandle handle = new Summarize("Saved").run(Fixture.projectArea(repo), "defect", MONITOR);
		IWorkItemClient client = client(repo);
		IWorkItemWorkingCopyManager writer = client.getWorkItemWorkingCopyManager();
		// This manager is created with false; the test expects it unable to save and unable to
		// drop the writer's edit.
		IWorkItemWorkingCopyManager reader = client.createWorkingCopyManager("reader", false);
		WorkItemWorkingCopy copy = connect(writer, handle);
		// Both managers hand out the same working copy instance for the item.
		assertTrue(copy == connect(reader, handle));
		copy.getWorkItem().setHTMLSummary(text("Editing"));
		reader.refresh(handle);
		// The reader's refresh and revert leave the writer's edit in place.
		reader.revert(handle);
		assertEquals("Editing", copy.getWorkItem().getHTMLSummary().getPlainText());
		try {
			// A save through the reader throws a runtime exception.
			reader.save(new WorkItemWorkingCopy[] { copy }, MONITOR);
			fail("read-only save");
		} catch (RuntimeException expected) {
		}
		writer.disconnect(handle);
		// When the writer disconnects, its unsaved edit is dropped even though the reader is still
		// connected.
		assertEquals("Saved", copy.getWorkItem().getHTMLSummary().getPlainText());
		reader.disconnect(handle);
	}

	@Test
	public void copyAttributesSkipsLiteralsTheTargetLacks() throws Exception {
		final ITeamRepository repo = Fixture.login("wi-copyattrs", "alice");
		final IProjectArea area = Fixture.projectArea(repo);
		final IWorkItemClient client = client(repo);
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		// connectNew creates an unsaved defect and connects it.
		IWorkItemHandle source = manager.connectNew(client.findWorkItemType(area, "defect", MONITOR), MONITOR);
		IWorkItem item = manager.getWorkingCopy(source).getWorkItem();
		item.setHTMLSummary(text("Source"));
		item.setValue(client.findAttribute(area, IWorkItem.SEVERITY_PROPERTY, MONITOR), Identifier.create(ILiteral.class, "severity.literal.l6"));
		item.setValue(client.findAttribute(area, IWorkItem.PRIORITY_PROPERTY, MONITOR), Identifier.create(ILiteral.class, "priority.literal.l11"));
		// Saving gives the defect a server state, which is fetched below for reading.
		assertTrue(manager.getWorkingCopy(source).save(MONITOR).isOK());
		manager.disconnect(source);
		final IWorkItem sourceItem = fetch(repo, source);
		// The operation creates a new task and copies three attributes into it from the source.
		IWorkItemHandle target = new WorkItemOperation("Copy", IWorkItem.FULL_PROFILE) {
			@Override
			protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
				copyAttributes(sourceItem, workingCopy.getWorkItem(), new String[] { IWorkItem.SUMMARY_PROPERTY, IWorkItem.SEVERITY_PROPERTY,
						IWorkItem.PRIORITY_PROPERTY }, repo, monitor);
			}
		}.run(area, "task", MONITOR);
		IWorkItem copied = fetch(repo, target);
		assertEquals("Source", copied.getHTMLSummary().getPlainText());
		assertEquals("priority.literal.l11", ((Identifier<?>) copied.getValue(client.findAttribute(area, IWorkItem.PRIORITY_PROPERTY, MONITOR)))
				.getStringIdentifier());
		// Per the assertions, the summary and priority l11 are copied, but the task gets no
		// severity value.
		assertNull(copied.getValue(client.findAttribute(area, IWorkItem.SEVERITY_PROPERTY, MONITOR)));
	}

	@Test
	public void typesAttributesAndWorkflowsComeFromTheProcessConfiguration() throws Exception {
		ITeamRepository repo = Fixture.login("wi-types", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemClient client = client(repo);
		assertEquals(3, client.findWorkItemTypes(area, MONITOR).size());
		IWorkItemType enhancement = client.findWorkItemType(area, "enhancement", MONITOR);
		assertEquals("Enhancement", enhancement.getDisplayName());
		assertEquals(Arrays.asList("rfe"), enhancement.getAliases());
		// Only the types whose workflow is defect.workflow.
		assertArrayEquals(new String[] { "defect", "enhancement" }, client.findAvailableWorkItemTypes(area, "defect.workflow", MONITOR));
		// The workflow-specific query leaves the cache empty; the null query below fills it.
		assertNull(((WorkItemClient) client).findCachedAvailableWorkItemTypes(area));
		String[] all = client.findAvailableWorkItemTypes(area, null, MONITOR);
		assertArrayEquals(new String[] { "defect", "enhancement", "task" }, all);
		// After the null query the cache holds the same list.
		assertArrayEquals(all, ((WorkItemClient) client).findCachedAvailableWorkItemTypes(area));

		IAttribute impact = client.findAttribute(area, "com.example.impact", MONITOR);
		assertEquals("impact", impact.getAttributeType());
		// Looks up the name of one impact literal through the attribute's enumeration.
		assertEquals("Low", client.resolveEnumeration(impact, MONITOR).findEnumerationLiteral(Identifier.create(ILiteral.class, "impact.literal.low"))
				.getName());
		// An unknown id gives null, not an exception.
		assertNull(client.findAttribute(area, "unknown", MONITOR));
		int attributes = client.findAttributes(area, MONITOR).size();
		// Three attributes are not built in, so the built-in count is the total minus 3.
		assertEquals(attributes - 3, client.findBuiltInAttributes(area, MONITOR).size());
		// impact depends on severity, so it is severity's only dependent; impact itself has none.
		assertArrayEquals(new String[] { "com.example.impact" }, ((WorkItemClient) client).findDependents(area, IWorkItem.SEVERITY_PROPERTY, MONITOR));
		assertEquals(0, ((WorkItemClient) client).findDependents(area, "com.example.impact", MONITOR).length);

		IWorkItem item = fetch(repo, new Summarize("Typed").run(area, "enhancement", MONITOR));
		assertEquals("New", WorkflowUtilities.findWorkflowInfo(item, MONITOR).getStateName(item.getState2()));
		// After findWorkflowInfo, the cached lookup is expected to give the same state name.
		assertEquals("New", WorkflowUtilities.findCachedWorkflowInfo(item).getStateName(item.getState2()));
	}

	@Test
	public void singleSaveStoresAStateAndReportsStaleness() throws Exception {
		ITeamRepository repo = Fixture.login("wi-single", "alice");
		IWorkItemHandle handle = new Summarize("Single").run(Fixture.projectArea(repo), "task", MONITOR);
		IWorkItemClient client = client(repo);
		// Two editable copies of the same server state; only the first is saved.
		IWorkItem copy = (IWorkItem) fetch(repo, handle).getWorkingCopy();
		IWorkItem stale = (IWorkItem) fetch(repo, handle).getWorkingCopy();
		copy.setHTMLSummary(text("Completed"));
		// The single save can carry an action: complete moves the task to done with resolution
		// done.
		assertTrue(client.saveWorkItem(copy, "task.action.complete", MONITOR).isOK());
		IWorkItem saved = fetch(repo, handle);
		assertEquals("Completed", saved.getHTMLSummary().getPlainText());
		assertEquals("task.state.done", saved.getState2().getStringIdentifier());
		assertEquals("task.resolution.done", saved.getResolution2().getStringIdentifier());
		stale.setHTMLSummary(text("Late"));
		try {
			// stale was based on the state before that save, so saving it throws
			// StaleDataException and the server keeps Completed.
			client.saveWorkItem(stale, null, MONITOR);
			fail("stale");
		} catch (StaleDataException expected) {
		}
		assertEquals("Completed", summary(repo, handle));
	}

	@Test
	public void smallProfileSavesKeepWhatTheyDidNotLoadAndNewItemsKeepTheirNumber() throws Exception {
		ITeamRepository repo = Fixture.login("wi-partial", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemClient client = client(repo);
		IAttribute customer = client.findAttribute(area, "com.example.customer", MONITOR);
		// another writer creates the item, so this client has loaded none of it
		IWorkItem created = ((WorkItemCommon) client).createWorkItem(client.findWorkItemType(area, "defect", MONITOR), MONITOR);
		// Summary, description and customer are set before this client has fetched the item.
		created.setHTMLSummary(text("Theirs"));
		created.setHTMLDescription(text("Described"));
		created.setValue(customer, "ACME");
		MultiSaveParameterDTO parameter = RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
		// One save parameter with the item and a new reference set for it, sent straight to the
		// service.
		parameter.getSaveParameters().add(Utils.createSaveParameter(created, new WorkItemReferences(created), null, Collections.<String> emptySet()));
		((IWorkItemRepositoryService) ((IClientLibraryContext) repo).getServiceInterface(IWorkItemRepositoryService.class)).save(parameter);
		IWorkItemHandle handle = (IWorkItemHandle) created.getItemHandle();
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		// The small profile loads only part of the item; the test expects description and customer
		// to lie outside it.
		manager.connect(handle, IWorkItem.SMALL_PROFILE, MONITOR);
		manager.getWorkingCopy(handle).getWorkItem().setHTMLSummary(text("Mine"));
		// Saving the summary must not clear what the small profile left out.
		assertTrue(manager.getWorkingCopy(handle).save(MONITOR).isOK());
		manager.disconnect(handle);
		IWorkItem saved = fetch(repo, handle);
		assertEquals("Mine", saved.getHTMLSummary().getPlainText());
		assertEquals("Described", saved.getHTMLDescription().getPlainText());
		assertEquals("defect.state.new", saved.getState2().getStringIdentifier());
		assertEquals("ACME", saved.getValue(customer));

		// A new task, saved twice through the same working copy.
		IWorkItemHandle fresh = manager.connectNew(client.findWorkItemType(area, "task", MONITOR), MONITOR);
		WorkItemWorkingCopy copy = manager.getWorkingCopy(fresh);
		copy.getWorkItem().setHTMLSummary(text("First"));
		assertTrue(copy.save(MONITOR).isOK());
		// The first save assigns the number, and the second save must keep it.
		int number = copy.getWorkItem().getId();
		copy.getWorkItem().setHTMLSummary(text("Second"));
		assertTrue(copy.save(MONITOR).isOK());
		assertEquals(number, fetch(repo, fresh).getId());
		assertEquals("Second", summary(repo, fresh));
		manager.disconnect(fresh);
	}
}
