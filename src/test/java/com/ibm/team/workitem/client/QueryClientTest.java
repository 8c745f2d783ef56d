/*
 * Tests the query client: creating, saving, renaming, sharing and deleting query descriptors, and
 * running work item queries built from attribute expressions. It also covers resolving stale
 * shared items, fetching export descriptors, and delivering query events per repository or through
 * the global QueryDescriptorEvents across repositories. A Recorder listener turns each event into
 * a short string, so event order can be compared as a list. Work items are made through
 * WorkItemOperation with a summary, an optional owner and an optional workflow action, and query
 * results are compared as lists of item ids.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.internal.query.QueryDescriptorPropertyTester;
import com.ibm.team.workitem.client.query.QueryDescriptorEvents;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.AttributeOperation;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.internal.query.IExportDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

/** Query descriptors saved, run, heard and tested, against the in-process server. */
public class QueryClientTest {

	/**
	 * The query type id for work item queries, passed to createQuery and checked by the property
	 * tester.
	 */
	static final String TYPE= "com.ibm.team.workitem.query.type.workItem";

	/**
	 * Joins the conditions with AND. It is called with no conditions where the query's content
	 * does not matter to the test.
	 */
	static Statement where(Expression... conditions) {
		return new Statement(new Term(Term.Operator.AND, conditions));
	}

	static IQueryClient queryClient(ITeamRepository repository) {
		return (IQueryClient) repository.getClientLibrary(IQueryClient.class);
	}

	/** Records the query events it hears, as "type name-or-hits". */
	static class Recorder extends QueryEventAdapter {
		final List<String> fEvents= new ArrayList<String>();

		@Override
		protected void changed(QueryChangeEvent event) {
			// Keeps the part of the event type after its last dot. For example, a type ending in
			// ".QueryChanged" for query B whose before state is named A records "QueryChanged B
			// was A"; with no before state, the " was" part is left off.
			String type= event.getEventType().substring(event.getEventType().lastIndexOf('.') + 1);
			fEvents.add(type + " " + event.getQueryDescriptor().getName() + (event.getBeforeState() != null ? " was " + event.getBeforeState().getName() : ""));
		}

		@Override
		protected void executionStateChanged(QueryExecutionStateChangeEvent event) {
			// Execution events record only the number of results, for example "ExecutionDone 0".
			fEvents.add("ExecutionDone " + event.getResultCount());
		}
	}

	/**
	 * Creates a defect with the given summary, owned by the logged-in user when owned is true. If
	 * an action is given, a second operation on the full profile applies that workflow action. The
	 * query tests rely on startWorking taking the item out of the new state.
	 */
	private static IWorkItemHandle workItem(final ITeamRepository repository, IProjectArea area, final String summary, final boolean owned, final String action)
			throws TeamRepositoryException {
		IWorkItemClient client= (IWorkItemClient) repository.getClientLibrary(IWorkItemClient.class);
		// Both attributes are looked up once, up front, so execute only has to set values.
		final IAttribute summaryAttribute= client.findAttribute(area, IWorkItem.SUMMARY_PROPERTY, MONITOR);
		final IAttribute ownerAttribute= client.findAttribute(area, IWorkItem.OWNER_PROPERTY, MONITOR);
		IWorkItemHandle handle= new WorkItemOperation("create") {
			@Override
			protected void execute(WorkItemWorkingCopy copy, IProgressMonitor monitor) {
				copy.getWorkItem().setValue(summaryAttribute, summary);
				if (owned)
					copy.getWorkItem().setValue(ownerAttribute, repository.loggedInContributor());
			}
		}.run(area, "defect", MONITOR);
		if (action != null) {
			new WorkItemOperation("act", IWorkItem.FULL_PROFILE) {
				@Override
				protected void execute(WorkItemWorkingCopy copy, IProgressMonitor monitor) {
					copy.setWorkflowAction(action);
				}
			}.run(handle, MONITOR);
		}
		return handle;
	}

	@Test
	public void createSaveFindRenameShareDelete() throws Exception {
		ITeamRepository repository= Fixture.login("query-save", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		IQueryClient client= queryClient(repository);
		IAuditableClient auditableClient= (IAuditableClient) repository.getClientLibrary(IAuditableClient.class);

		IQueryDescriptor query= client.createQuery(area, TYPE, "Open defects", where(new AttributeExpression(IWorkItem.STATE_PROPERTY, AttributeOperation.EQUALS, "defect.state.new")));
		IQueryDescriptor saved= client.save(query, MONITOR);
		// Saving returns a new item; the descriptor passed in is left a new item.
		assertTrue(query.isNewItem());
		// The item returned by save is the instance held in the item manager's shared cache.
		assertSame(saved, repository.itemManager().getSharedItemIfKnown(saved));
		IQueryDescriptor found= auditableClient.fetchCurrentAuditable(saved, IQueryDescriptor.FULL_PROFILE, MONITOR);
		assertEquals("Open defects", found.getName());
		assertEquals(query.getExpression(), found.getExpression());
		// Not shared yet: it has no association with a project area.
		assertFalse(found.isShared());

		IQueryDescriptor copy= (IQueryDescriptor) found.getWorkingCopy();
		copy.setName("New defects");
		// Associating the working copy with the project area makes the saved query shared, with
		// the area as its first public content.
		copy.getAssociations().associate(copy.getAssociations().createAssociation(area));
		IQueryDescriptor renamed= client.save(copy, MONITOR);
		assertEquals("New defects", renamed.getName());
		assertTrue(renamed.isShared());
		assertTrue(renamed.getAssociations().getPublicContents().get(0).getTarget().sameItemId(area));

		client.delete(renamed, MONITOR);
		// Delete removes the item from the shared cache as well as from the server.
		assertNull(repository.itemManager().getSharedItemIfKnown(renamed));
		try {
			auditableClient.fetchCurrentAuditable(renamed, IQueryDescriptor.FULL_PROFILE, MONITOR);
			fail("deleted");
		} catch (ItemNotFoundException e) {
			// the server no longer has it
		}
	}

	@Test
	public void deletedQueryCannotBeSavedOrDeletedAgain() throws Exception {
		ITeamRepository repository= Fixture.login("query-deleted", "alice");
		IQueryClient client= queryClient(repository);
		// Saves a query, then deletes it; saving a working copy of it and deleting it again must
		// both throw ItemNotFoundException.
		IQueryDescriptor saved= client.save(client.createQuery(Fixture.projectArea(repository), TYPE, "Gone", where()), MONITOR);
		client.delete(saved, MONITOR);
		try {
			client.save((IQueryDescriptor) saved.getWorkingCopy(), MONITOR);
			fail("saved a deleted query");
		} catch (ItemNotFoundException e) {
			// expected
		}
		try {
			client.delete(saved, MONITOR);
			fail("deleted twice");
		} catch (ItemNotFoundException e) {
			// expected
		}
	}

	@Test
	public void runQueryOverTheServersWorkItems() throws Exception {
		ITeamRepository repository= Fixture.login("query-run", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		IWorkItemHandle crash= workItem(repository, area, "Crash on start", true, null);
		IWorkItemHandle typo= workItem(repository, area, "Typo in the dialog", false, null);
		IWorkItemHandle slow= workItem(repository, area, "Slow start", true, "defect.action.startWorking");
		IQueryClient client= queryClient(repository);
		Expression mine= new AttributeExpression(IWorkItem.OWNER_PROPERTY, AttributeOperation.EQUALS, repository.loggedInContributor());
		// CONTAINS ignores case here: "START" matches "Crash on start" and "Slow start", as the
		// first assertion shows.
		Expression start= new AttributeExpression(IWorkItem.SUMMARY_PROPERTY, AttributeOperation.CONTAINS, "START");
		// Matches either state in the list. The slow item was moved by startWorking, so only crash
		// and typo are open.
		Expression open= new AttributeExpression(IWorkItem.STATE_PROPERTY, AttributeOperation.EQUALS, Arrays.asList("defect.state.new", "defect.state.reopened"));

		assertEquals(ids(crash, slow), ids(client.findWorkItems(area, where(start), MONITOR)));
		assertEquals(ids(crash, typo), ids(client.findWorkItems(area, where(open), MONITOR)));
		// AND of owner and state: crash alone, since typo has no owner and slow is no longer open.
		assertEquals(ids(crash), ids(client.findWorkItems(area, where(mine, open), MONITOR)));
		// OR: typo matches by its summary, slow because its state is not new; crash matches
		// neither.
		assertEquals(ids(typo, slow), ids(client.findWorkItems(area, where(new Term(Term.Operator.OR,
				new AttributeExpression(IWorkItem.SUMMARY_PROPERTY, AttributeOperation.CONTAINS, "typo"),
				new AttributeExpression(IWorkItem.STATE_PROPERTY, AttributeOperation.NOT_EQUALS, Arrays.asList("defect.state.new")))), MONITOR)));

		// One second in the future, so all three items count as created earlier; they come back in
		// creation order.
		Expression createdEarlier= new AttributeExpression(IWorkItem.CREATION_DATE_PROPERTY, AttributeOperation.BEFORE, new Timestamp(System.currentTimeMillis() + 1000));
		assertEquals(ids(crash, typo, slow), ids(client.findWorkItems(area, where(createdEarlier), MONITOR)));

		// Resolves the matching handles to full work items, then reads the plain text of the HTML
		// summary.
		List<IWorkItem> resolved= client.resolveAuditables(client.findWorkItems(area, where(mine, open), MONITOR), IWorkItem.FULL_PROFILE, MONITOR);
		assertEquals("Crash on start", resolved.get(0).getHTMLSummary().getPlainText());
	}

	@Test
	public void expressionThatMatchesNothingFindsNothing() throws Exception {
		ITeamRepository repository= Fixture.login("query-nothing", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		workItem(repository, area, "Crash on start", true, null);
		Recorder recorder= new Recorder();
		// This listener is registered only for execution-done events.
		queryClient(repository).addQueryListener(IQueryEvent.QUERY_EXECUTION_DONE_EVENT_TYPE, recorder);
		Statement nothing= where(new AttributeExpression(IWorkItem.SUMMARY_PROPERTY, AttributeOperation.CONTAINS, "freeze"));
		// No match gives an empty list, yet the execution event still fires, with a count of 0.
		assertTrue(queryClient(repository).findWorkItems(area, nothing, MONITOR).isEmpty());
		assertEquals(Arrays.asList("ExecutionDone 0"), recorder.fEvents);
		try {
			// An unknown attribute id makes the query fail, rather than return an empty result.
			queryClient(repository).findWorkItems(area, where(new AttributeExpression("noSuchAttribute", AttributeOperation.EQUALS, "x")), MONITOR);
			fail("unknown attribute");
		} catch (TeamRepositoryException e) {
			// the server rejects it
		}
	}

	@Test
	public void staleResultsAreFetchedAgain() throws Exception {
		ITeamRepository repository= Fixture.login("query-stale", "alice");
		IQueryClient client= queryClient(repository);
		IQueryDescriptor saved= client.save(client.createQuery(Fixture.projectArea(repository), TYPE, "Mine", where()), MONITOR);
		// another client renames it on the server; this client's shared copy is now stale
		IQueryDescriptor elsewhere= (IQueryDescriptor) saved.getWorkingCopy();
		elsewhere.setName("Theirs");
		// Saving through the repository service bypasses the query client, so the client's shared
		// copy is not updated.
		IQueryRepositoryService service= (IQueryRepositoryService) ((IClientLibraryContext) repository).getServiceInterface(IQueryRepositoryService.class);
		IQueryDescriptor newer= service.saveQuery(elsewhere);

		// Resolving with the newer handle updates the existing shared instance in place: same
		// object, new name and state id.
		List<IQueryDescriptor> resolved= client.resolveAuditables(Collections.singletonList(newer), IQueryDescriptor.FULL_PROFILE, MONITOR);
		assertSame(saved, resolved.get(0));
		assertEquals("Theirs", resolved.get(0).getName());
		assertEquals(newer.getStateId(), resolved.get(0).getStateId());
	}

	@Test
	public void exportDescriptorsComeFromTheServer() throws Exception {
		List<String> ids= new ArrayList<String>();
		for (IExportDescriptor descriptor : queryClient(Fixture.login("query-export", "alice")).fetchExportDescriptors(MONITOR))
			ids.add(descriptor.getId());
		// The server offers two export descriptors, in this order.
		assertEquals(Arrays.asList("csv", "html"), ids);
	}

	@Test
	public void listenersHearCreatedAddedChangedDeletedAndExecutionDone() throws Exception {
		ITeamRepository repository= Fixture.login("query-events", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		IQueryClient client= queryClient(repository);
		Recorder recorder= new Recorder();
		// Registers the recorder for every query event type.
		for (String type : IQueryEvent.ALL_EVENTS)
			client.addQueryListener(type, recorder);

		IQueryDescriptor saved= client.save(client.createQuery(area, TYPE, "A", where()), MONITOR);
		IQueryDescriptor copy= (IQueryDescriptor) saved.getWorkingCopy();
		copy.setName("B");
		IQueryDescriptor changed= client.save(copy, MONITOR);
		client.findWorkItems(area, saved.getExpression(), MONITOR);
		client.delete(changed, MONITOR);
		// Saving a new query fires created then added; the rename fires changed with the old name
		// as before state; running fires execution done with 0 results; deleting fires deleted
		// with the current name.
		assertEquals(Arrays.asList("QueryCreated A", "QueryAdded A", "QueryChanged B was A", "ExecutionDone 0", "QueryDeleted B"), recorder.fEvents);

		// Once only the created-event registration is removed, the recorder still hears the added
		// event.
		client.removeQueryListener(IQueryEvent.QUERY_CREATED_EVENT_TYPE, recorder);
		recorder.fEvents.clear();
		client.save(client.createQuery(area, TYPE, "C", where()), MONITOR);
		assertEquals(Arrays.asList("QueryAdded C"), recorder.fEvents);
	}

	@Test
	public void queryDescriptorEventsFanOutAcrossRepositories() throws Exception {
		ITeamRepository first= Fixture.login("query-fan-1", "alice");
		Recorder all= new Recorder();
		Recorder deleted= new Recorder();
		final Recorder gone= new Recorder();
		// Overrides changed without calling super, so it records nothing itself. Registered before
		// gone, it removes gone on the delete event, so gone hears the four create and add events
		// but not the delete.
		Recorder remover= new Recorder() { // removes another listener while a batch is delivered
			@Override
			protected void changed(QueryChangeEvent event) {
				if (IQueryEvent.QUERY_DELETED_EVENT_TYPE.equals(event.getEventType()))
					QueryDescriptorEvents.getInstance().removeQueryListener(gone);
			}
		};
		QueryDescriptorEvents.getInstance().addQueryListener(remover);
		QueryDescriptorEvents.getInstance().addQueryListener(gone);
		QueryDescriptorEvents.getInstance().addQueryListener(all);
		// This recorder is registered for the deleted event type only.
		QueryDescriptorEvents.getInstance().addQueryListener(IQueryEvent.QUERY_DELETED_EVENT_TYPE, deleted);
		try {
			// A repository logged in after the global listeners were added still has its events
			// fanned out to them.
			ITeamRepository second= Fixture.login("query-fan-2", "bob"); // added after the events were set up
			IQueryDescriptor one= queryClient(first).save(queryClient(first).createQuery(Fixture.projectArea(first), TYPE, "One", where()), MONITOR);
			queryClient(second).save(queryClient(second).createQuery(Fixture.projectArea(second), TYPE, "Two", where()), MONITOR);
			queryClient(first).delete(one, MONITOR);
			assertEquals(Arrays.asList("QueryCreated One", "QueryAdded One", "QueryCreated Two", "QueryAdded Two", "QueryDeleted One"), all.fEvents);
			assertEquals(Arrays.asList("QueryDeleted One"), deleted.fEvents);
			assertEquals(4, gone.fEvents.size());
		} finally {
			QueryDescriptorEvents.getInstance().removeQueryListener(remover);
			QueryDescriptorEvents.getInstance().removeQueryListener(all);
			QueryDescriptorEvents.getInstance().removeQueryListener(deleted);
		}
	}

	@Test
	public void evaluationContextAndPropertyTester() throws Exception {
		ITeamRepository repository= Fixture.login("query-context", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		ClientEvaluationContext context= new ClientEvaluationContext(area);
		// The permission context is the project area's item id; the auditable and work item
		// commons are this repository's client libraries.
		assertEquals(Arrays.asList(area.getItemId()), Arrays.asList(context.getPermissionContext()));
		assertSame(repository.getClientLibrary(IAuditableClient.class), context.getAuditableCommon());
		assertSame(repository.getClientLibrary(IWorkItemClient.class), context.getWorkItemCommon());

		QueryDescriptorPropertyTester tester= new QueryDescriptorPropertyTester();
		IQueryDescriptor query= queryClient(repository).createQuery(area, TYPE, "Q", where());
		// queryType compares the descriptor's type with the expected value. isShared compares the
		// string "true" or "false" with the shared state, which changes as soon as the unsaved
		// descriptor is associated with the area. A receiver that is not a query descriptor gives
		// false.
		assertTrue(tester.test(query, "queryType", null, TYPE));
		assertFalse(tester.test(query, "queryType", null, "other"));
		assertTrue(tester.test(query, "isShared", null, "false"));
		query.getAssociations().associate(query.getAssociations().createAssociation(area));
		assertTrue(tester.test(query, "isShared", null, "true"));
		assertFalse(tester.test(area, "queryType", null, TYPE));
	}

	/**
	 * Turns work item handles into their item ids, in the given order, so results compare by item
	 * rather than by object instance.
	 */
	private static List<Object> ids(Object... handles) {
		List<Object> ids= new ArrayList<Object>();
		for (Object handle : handles)
			ids.add(((IWorkItemHandle) handle).getItemId());
		return ids;
	}

	private static List<Object> ids(List<IWorkItemHandle> handles) {
		// The list form goes through the array form.
		return ids(handles.toArray());
	}
}
