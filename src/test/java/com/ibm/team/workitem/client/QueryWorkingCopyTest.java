/*
 * Exercises query working copies against the in-process server. Each test logs in to its own
 * repository, builds and saves a query and connects it through the working-copy manager. It then
 * edits, saves, refreshes or deletes the query while a Recorder collects the event types the copy
 * fires. The connect helper sets fRepository and fArea, which current later reads, so connect or a
 * direct login must run before current is called. Assertions compare the copy's dirty flag and
 * events with what the server returns for the same query.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static com.ibm.team.workitem.client.QueryClientTest.TYPE;
import static com.ibm.team.workitem.client.QueryClientTest.queryClient;
import static com.ibm.team.workitem.client.QueryClientTest.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.workitem.client.query.IQueryDescriptorWorkingCopy;
import com.ibm.team.workitem.client.query.IQueryDescriptorWorkingCopyManager;
import com.ibm.team.workitem.client.query.IWorkingCopyListener;
import com.ibm.team.workitem.client.query.WorkingCopyChangeEvent;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.AttributeOperation;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.expression.EditableAttributeExpression;
import com.ibm.team.workitem.common.internal.expression.EditableTerm;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

/** Query working copies, against the in-process server. */
public class QueryWorkingCopyTest {

	/**
	 * Listener that keeps the type of every event in arrival order, so tests can check the first
	 * or last event or whether a type appeared at all; tests read and clear fTypes directly.
	 */
	private static class Recorder implements IWorkingCopyListener {
		final List<WorkingCopyChangeEvent.EventType> fTypes= new ArrayList<WorkingCopyChangeEvent.EventType>();

		public void workingCopyChanged(WorkingCopyChangeEvent event) {
			fTypes.add(event.getType());
		}
	}

	/**
	 * Set by connect or by a test's own login, and read by current, so it must be set before
	 * current is called.
	 */
	private ITeamRepository fRepository;
	private IProjectArea fArea;

	/**
	 * Logs in to a repository named for the test, saves an empty query named Crashes and returns
	 * its connected working copy with the recorder attached. When shared is true the query is
	 * associated with the project area before the first save. The recorder is added only after
	 * connect, so events fired while connecting reach no recorder.
	 */
	private IQueryDescriptorWorkingCopy connect(String repositoryName, boolean shared, Recorder recorder) throws Exception {
		fRepository= Fixture.login(repositoryName, "alice");
		fArea= Fixture.projectArea(fRepository);
		IQueryDescriptor query= queryClient(fRepository).createQuery(fArea, TYPE, "Crashes", where());
		if (shared)
			query.getAssociations().associate(query.getAssociations().createAssociation(fArea));
		// The stored query returned by save replaces the local variable, so the manager connects
		// to the saved descriptor.
		query= queryClient(fRepository).save(query, MONITOR);
		IQueryDescriptorWorkingCopyManager manager= queryClient(fRepository).getWorkingCopyManager();
		manager.connect(query, MONITOR);
		IQueryDescriptorWorkingCopy copy= manager.getWorkingCopy(query);
		copy.addListener(recorder);
		return copy;
	}

	/**
	 * Fetches the server's current state of the query with the full profile, apart from the
	 * working copy, so tests can compare what was actually stored.
	 */
	private IQueryDescriptor current(IQueryDescriptorHandle query) throws Exception {
		return ((IAuditableClient) fRepository.getClientLibrary(IAuditableClient.class)).fetchCurrentAuditable(query, IQueryDescriptor.FULL_PROFILE, MONITOR);
	}

	@Test
	public void editSaveAndSaveCopy() throws Exception {
		Recorder recorder= new Recorder();
		IQueryDescriptorWorkingCopy copy= connect("query-wc-save", true, recorder);
		assertFalse(copy.isDirty());
		// Adding one condition to the editable statement is enough to make the copy dirty.
		copy.getEditableStatement().getConditions().add(new EditableAttributeExpression(IWorkItem.SUMMARY_PROPERTY, AttributeOperation.CONTAINS, "crash"));
		assertTrue(copy.isDirty());

		copy.save(MONITOR);
		assertFalse(copy.isDirty());
		AttributeExpression crash= new AttributeExpression(IWorkItem.SUMMARY_PROPERTY, AttributeOperation.CONTAINS, "crash");
		assertEquals(where(crash), current(copy.getQueryDescriptor()).getExpression());
		// The first recorded event comes from the edit and the last from the save; events in
		// between are not checked.
		assertEquals(WorkingCopyChangeEvent.EventType.EXPRESSION_CHANGED, recorder.fTypes.get(0));
		assertEquals(WorkingCopyChangeEvent.EventType.QUERY_SAVED, recorder.fTypes.get(recorder.fTypes.size() - 1));

		// saveCopy stores a new query with the given name and sharing flag, built from the edited
		// expression; the original query keeps its name and its own item id.
		IQueryDescriptor second= current(copy.saveCopy("Crashes too", true, MONITOR));
		assertEquals("Crashes too", second.getName());
		assertEquals(where(crash), second.getExpression());
		assertTrue(second.isShared());
		assertFalse(second.sameItemId(copy.getQueryDescriptor()));
		assertEquals("Crashes", current(copy.getQueryDescriptor()).getName());
	}

	@Test
	public void newQueryIsDirtyUntilSaved() throws Exception {
		// The query here bypasses the connect helper, so it has never been saved when the manager
		// connects to it.
		fRepository= Fixture.login("query-wc-new", "alice");
		IQueryDescriptor query= queryClient(fRepository).createQuery(Fixture.projectArea(fRepository), TYPE, "Fresh", where());
		IQueryDescriptorWorkingCopyManager manager= queryClient(fRepository).getWorkingCopyManager();
		manager.connect(query, MONITOR);
		IQueryDescriptorWorkingCopy copy= manager.getWorkingCopy(query);
		// For an unsaved query the working copy holds the same descriptor instance and counts as
		// dirty until its first save.
		assertSame(query, copy.getQueryDescriptor());
		assertTrue(copy.isDirty());
		copy.save(MONITOR);
		assertFalse(copy.isDirty());
		assertEquals("Fresh", current(copy.getQueryDescriptor()).getName());
	}

	@Test
	public void connectionsAreCounted() throws Exception {
		// connect has already connected once; the second connect below raises the count to two.
		IQueryDescriptorWorkingCopy copy= connect("query-wc-count", false, new Recorder());
		IQueryDescriptorWorkingCopyManager manager= queryClient(fRepository).getWorkingCopyManager();
		IQueryDescriptor query= copy.getQueryDescriptor();
		manager.connect(query, MONITOR);
		assertSame(copy, manager.getWorkingCopy(query));
		// Each disconnect lowers the count: the copy is still returned after the first and becomes
		// null only after the second, matching the two connects.
		manager.disconnect(query);
		assertSame(copy, manager.getWorkingCopy(query));
		manager.disconnect(query);
		assertNull(manager.getWorkingCopy(query));
	}

	@Test
	public void refreshShowsChangeSavedElsewhere() throws Exception {
		Recorder recorder= new Recorder();
		IQueryDescriptorWorkingCopy copy= connect("query-wc-refresh", false, recorder);
		// A separate working copy of the stored query stands for an edit by another client; saving
		// it moves the server ahead of the connected copy.
		IQueryDescriptor elsewhere= (IQueryDescriptor) current(copy.getQueryDescriptor()).getWorkingCopy();
		elsewhere.setName("Renamed");
		elsewhere.setExpression(where(new AttributeExpression(IWorkItem.SUMMARY_PROPERTY, AttributeOperation.CONTAINS, "hang")));
		queryClient(fRepository).save(elsewhere, MONITOR);

		// refresh pulls the new name and expression into the working copy and fires at least one
		// QUERY_ATTRIBUTE_CHANGED event.
		copy.refresh(MONITOR);
		assertEquals("Renamed", copy.getQueryDescriptor().getName());
		assertEquals(where(new AttributeExpression(IWorkItem.SUMMARY_PROPERTY, AttributeOperation.CONTAINS, "hang")), copy.getEditableStatement().createStatement());
		assertTrue(recorder.fTypes.contains(WorkingCopyChangeEvent.EventType.QUERY_ATTRIBUTE_CHANGED));
		copy.save(MONITOR); // based on the refreshed state, so not stale
		assertEquals("Renamed", current(copy.getQueryDescriptor()).getName());
	}

	@Test
	public void replacedConditionsAreStatementChanges() throws Exception {
		Recorder recorder= new Recorder();
		IQueryDescriptorWorkingCopy copy= connect("query-wc-statement", false, recorder);
		// Replacing the whole condition term, here with an empty OR term, yields exactly one
		// STATEMENT_CHANGED event and still marks the copy dirty.
		copy.getEditableStatement().setConditions(new EditableTerm(Term.Operator.OR));
		assertEquals(Arrays.asList(WorkingCopyChangeEvent.EventType.STATEMENT_CHANGED), recorder.fTypes);
		assertTrue(copy.isDirty());
	}

	@Test
	public void deletedQueryCannotBeSavedFromADirtyCopy() throws Exception {
		Recorder recorder= new Recorder();
		IQueryDescriptorWorkingCopy copy= connect("query-wc-deleted", false, recorder);
		// The description change makes the copy dirty before the query is deleted on the server.
		copy.getQueryDescriptor().setDescription("changed");
		queryClient(fRepository).delete(copy.getQueryDescriptor(), MONITOR);
		assertTrue(recorder.fTypes.contains(WorkingCopyChangeEvent.EventType.QUERY_DELETED));
		// Cleared so the check below sees only events fired by the failing save.
		recorder.fTypes.clear();
		try {
			copy.save(MONITOR);
			fail("saved a deleted query");
		} catch (ItemNotFoundException e) {
			// expected
		}
		// A save that fails with ItemNotFoundException leaves the copy dirty and fires no
		// QUERY_SAVED event.
		assertTrue(copy.isDirty());
		assertFalse(recorder.fTypes.contains(WorkingCopyChangeEvent.EventType.QUERY_SAVED));
	}
}
