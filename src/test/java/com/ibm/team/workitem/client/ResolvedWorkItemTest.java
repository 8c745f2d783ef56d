/*
 * Checks that ResolvedWorkItem turns fetched work items into resolved values, references, workflow
 * information and configuration-aware link URLs, and that these stay current after later saves.
 * The main test creates a defect and a task and links them to each other and to outside URIs
 * through the working-copy manager. It then fetches both items and resolves them in one batch.
 * Further checks cover a global configuration override, a batch mixing two repositories, and
 * updates arriving through WorkItemEventResolver. A second test moves a work item to another
 * project area and reads the old and new workflow from the event. Asynchronous updates are awaited
 * with waitFor.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.client.internal.AuditableClient;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.client.internal.util.ResolvedAccessContext;
import com.ibm.team.workitem.client.internal.util.ResolvedWorkItem;
import com.ibm.team.workitem.client.internal.util.WorkItemEventResolver;
import com.ibm.team.workitem.common.model.ChangeDetails;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public class ResolvedWorkItemTest {

	/**
	 * Target end points of three link types; references are added and later looked up under these
	 * descriptors.
	 */
	private static final IEndPointDescriptor RELATED = ILinkTypeRegistry.INSTANCE.getLinkType(WorkItemLinkTypes.RELATED_WORK_ITEM).getTargetEndPointDescriptor();
	private static final IEndPointDescriptor IMPLEMENTS = ILinkTypeRegistry.INSTANCE.getLinkType(WorkItemLinkTypes.IMPLEMENTS_REQUIREMENT).getTargetEndPointDescriptor();
	private static final IEndPointDescriptor TESTED_BY = ILinkTypeRegistry.INSTANCE.getLinkType(WorkItemLinkTypes.TESTED_BY_TEST_CASE).getTargetEndPointDescriptor();
	/**
	 * Outside URIs stand for a requirement and a test case; each expected versioned URL is one of
	 * these with an oslc_config.context query parameter appended.
	 */
	private static final URI REQUIREMENT = URI.create("https://rm.example.com/rm/resources/REQ1");
	private static final URI TEST_CASE = URI.create("https://qm.example.com/qm/testcases/7");
	/**
	 * Configuration expected for the defect's implements-requirement link type; it appears
	 * percent-encoded in the versioned URL.
	 */
	private static final String RM_CONFIGURATION = "https://rm.example.com/gc/configuration/1";

	/**
	 * Polls the condition every 50 ms up to 200 times, about ten seconds in all, then asserts it
	 * once more so a condition that never turned true fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Creates a work item of type task with the given plain-text summary in the area and returns
	 * its handle.
	 */
	private static IWorkItemHandle createTask(IProjectArea area, final String summary) throws Exception {
		return new WorkItemOperation("Create") {
			@Override
			protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) {
				workingCopy.getWorkItem().setHTMLSummary(XMLString.createFromPlainText(summary));
			}
		}.run(area, "task", MONITOR);
	}

	/**
	 * Connects the item, adds one reference under the end point, asserts that the save succeeds
	 * and disconnects again, so each call leaves no connection open.
	 */
	private static void link(IWorkItemWorkingCopyManager manager, IWorkItemHandle handle, IEndPointDescriptor endPoint, IReference reference) throws Exception {
		manager.connect(handle, IWorkItem.FULL_PROFILE, MONITOR);
		manager.getWorkingCopy(handle).getReferences().add(endPoint, reference);
		assertTrue(manager.getWorkingCopy(handle).save(MONITOR).isOK());
		manager.disconnect(handle);
	}

	@Test
	public void resolvedValuesReferencesAndWorkflowStayCurrent() throws Exception {
		ITeamRepository repo = Fixture.login("resolved", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		WorkItemClient client = (WorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		IWorkItemHandle defect = LabelProviderTest.createDefect(repo, area);
		IWorkItemHandle task = createTask(area, "Check");
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		link(manager, defect, RELATED, IReferenceFactory.INSTANCE.createReferenceToItem(task));
		link(manager, defect, IMPLEMENTS, IReferenceFactory.INSTANCE.createReferenceFromURI(REQUIREMENT, "REQ1"));
		link(manager, task, TESTED_BY, IReferenceFactory.INSTANCE.createReferenceFromURI(TEST_CASE, "TC7"));
		client.updateWorkItemAttributes(Arrays.asList(defect, task), MONITOR);
		List<IWorkItem> items = client.getAuditableCommon().fetchCurrentAuditables(Arrays.asList(defect, task), IWorkItem.FULL_PROFILE, MONITOR);

		// Resolves both items in one batch; results come back in input order, so index 0 is the
		// defect and index 1 the task.
		List<ResolvedWorkItem> resolved = ResolvedWorkItem.resolve(items, MONITOR, true);
		final ResolvedWorkItem first = resolved.get(0);
		// getValue returns resolved objects rather than handles or identifiers: contributors,
		// categories, literals including those of custom attributes, and the project area as a
		// ResolvedAccessContext.
		assertEquals("Alice", ((IContributor) first.getValue(IWorkItem.OWNER_PROPERTY)).getName());
		assertEquals("UI", ((ICategory) first.getValue(IWorkItem.CATEGORY_PROPERTY)).getName());
		assertEquals("Major", ((ILiteral) first.getValue(IWorkItem.SEVERITY_PROPERTY)).getName());
		assertEquals("High", ((ILiteral) first.getValue("com.example.impact")).getName());
		assertEquals("Example Project", ((ResolvedAccessContext) first.getValue(IItem.CONTEXT_ID_PROPERTY)).getLabel());
		assertEquals("Alice", first.getResolvedCommenter(repo.loggedInContributor()).getName());
		assertEquals("New", first.getWorkflowInfo().getStateName(items.get(0).getState2()));
		// Only attribute identifiers starting with com.example. are compared, so built-in
		// attributes do not affect this check.
		assertEquals(new HashSet<String>(Arrays.asList("com.example.customer", "com.example.impact", "com.example.impacts")), identifiers(first));
		// The related reference to the task is an item reference whose referenced item has the
		// task's item id.
		assertEquals(task.getItemId(), ((com.ibm.team.links.common.IItemReference) first.getWorkItemReferences().getReferences(RELATED).get(0))
				.getReferencedItem().getItemId());

		// link URIs of configuration-aware link types carry the configuration of the OSLC link type mapping that fits
		assertTrue(first.doesProjectAreaSupportPLE());
		assertEquals(RM_CONFIGURATION, first.getGlobalConfigurationForLinkType(WorkItemLinkTypes.IMPLEMENTS_REQUIREMENT));
		// The expected URL is the requirement URI followed by ?oslc_config.context= and the
		// configuration, with : encoded as %3A and / as %2F.
		URI versioned = URI.create(REQUIREMENT + "?oslc_config.context=https%3A%2F%2Frm.example.com%2Fgc%2Fconfiguration%2F1");
		assertEquals(Arrays.asList(versioned), first.getVersionedLinkUrls());
		// The resolved reference keeps the stored comment alongside the versioned URI.
		Reference wrapped = (Reference) first.getWorkItemReferences().getReferences(IMPLEMENTS).get(0);
		assertEquals(versioned, wrapped.getURI());
		assertEquals(REQUIREMENT, wrapped.createURI()); // only getURI carries the configuration
		assertEquals("REQ1", wrapped.getComment());
		ResolvedWorkItem second = resolved.get(1);
		assertNull(second.getGlobalConfigurationForLinkType(WorkItemLinkTypes.TESTED_BY_TEST_CASE)); // no mapping fits a task outside UI
		// Without a configuration the task yields an empty list, not unversioned URLs.
		assertEquals(Collections.emptyList(), second.getVersionedLinkUrls());
		assertEquals("Open", second.getWorkflowInfo().getStateName(items.get(1).getState2()));
		String selected = "https://gc.example.com/gc/configuration/42"; // the user's global configuration wins over the mappings
		// A global configuration set for the area applies even to the task with no fitting
		// mapping; only a fresh resolve is checked here.
		GlobalConfigurationManager.getInstance().setGlobalConfigurationURIString(area, selected);
		try {
			assertEquals(Arrays.asList(URI.create(TEST_CASE + "?oslc_config.context=https%3A%2F%2Fgc.example.com%2Fgc%2Fconfiguration%2F42")),
					ResolvedWorkItem.resolve(items.subList(1, 2), MONITOR, true).get(0).getVersionedLinkUrls());
		} finally {
			// Reset in finally so the setting, held by a shared instance, does not carry over into
			// other tests.
			GlobalConfigurationManager.getInstance().setGlobalConfigurationURIString(area, null);
		}

		// an item of a second repository in the batch takes its references from its own repository
		ITeamRepository other = Fixture.login("resolved-other", "alice");
		IWorkItemClient otherClient = (IWorkItemClient) other.getClientLibrary(IWorkItemClient.class);
		IWorkItemHandle elsewhere = createTask(Fixture.projectArea(other), "Elsewhere");
		link(otherClient.getWorkItemWorkingCopyManager(), elsewhere, RELATED, IReferenceFactory.INSTANCE.createReferenceToItem(createTask(Fixture.projectArea(other), "Near")));
		// The first repository's task comes first and the second repository's item second; the
		// second result must find exactly its one related reference.
		List<IWorkItem> mixed = Arrays.asList(items.get(1), otherClient.fetchCurrentWorkItem(elsewhere, IWorkItem.FULL_PROFILE, MONITOR));
		assertEquals(1, ResolvedWorkItem.resolve(mixed, MONITOR, true).get(1).getWorkItemReferences().getReferences(RELATED).size());

		// a save elsewhere reaches the resolved item through the event resolver
		manager.addWorkItemListener(new WorkItemEventResolver(first.getWorkItemListener(), defect));
		manager.connect(defect, IWorkItem.FULL_PROFILE, MONITOR);
		WorkItemWorkingCopy copy = manager.getWorkingCopy(defect);
		copy.getWorkItem().setValue(client.findAttribute(area, IWorkItem.SEVERITY_PROPERTY, MONITOR), Identifier.create(ILiteral.class, "severity.literal.l2"));
		// Changing the type to task as well makes the workflow switch, which the second waitFor
		// checks through the task's open state.
		copy.getWorkItem().setValue(client.findAttribute(area, IWorkItem.TYPE_PROPERTY, MONITOR), "task");
		assertTrue(copy.save(MONITOR).isOK());
		// Updates arrive asynchronously, so the test polls until the severity resolves to the new
		// literal's name.
		waitFor(() -> first.getValue(IWorkItem.SEVERITY_PROPERTY) instanceof ILiteral
				&& "Minor".equals(((ILiteral) first.getValue(IWorkItem.SEVERITY_PROPERTY)).getName()));
		waitFor(() -> "Open".equals(first.getWorkflowInfo().getStateName(Identifier.create(IState.class, "task.state.open"))));
		manager.disconnect(defect);
	}

	/**
	 * Collects identifiers of the resolved item's attributes that start with com.example., leaving
	 * out all others.
	 */
	private static HashSet<String> identifiers(ResolvedWorkItem resolved) {
		HashSet<String> result = new HashSet<String>();
		for (IAttribute attribute : resolved.getAttributes())
			if (attribute.getIdentifier().startsWith("com.example."))
				result.add(attribute.getIdentifier());
		return result;
	}

	@Test
	public void movingToAnotherProjectAreaReportsTheOldAndTheNewWorkflow() throws Exception {
		ITeamRepository repo = Fixture.login("resolved-move", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		// Looks up a second project area by the repository URI plus Sandbox; the defect is moved
		// there below.
		IProjectArea sandbox = (IProjectArea) ((AuditableClient) repo.getClientLibrary(IAuditableClient.class)).findProcessAreaByURI(
				URI.create(repo.getRepositoryURI() + "Sandbox"), null, MONITOR);
		WorkItemClient client = (WorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		IWorkItemHandle defect = new WorkItemOperation("Create") {
			@Override
			protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) {
				workingCopy.getWorkItem().setHTMLSummary(XMLString.createFromPlainText("Moving"));
			}
		}.run(area, "defect", MONITOR);
		// Copy-on-write list, because events may be added from a notifying thread while the test
		// thread polls and reads the list.
		final List<WorkItemChangeEvent> events = new CopyOnWriteArrayList<WorkItemChangeEvent>();
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		manager.addWorkItemListener(new WorkItemEventResolver(new IWorkItemListener() {
			public void workItemAttributeChanged(WorkItemChangeEvent event) {
				events.add(event);
			}

			public void workItemAttributeDependencyChanged(WorkItemChangeEvent event) {
			}
		}, defect));
		manager.connect(defect, IWorkItem.FULL_PROFILE, MONITOR);
		// Setting the project area on the working copy, without saving, is enough for the resolver
		// to report a change event.
		manager.getWorkingCopy(defect).getWorkItem().setValue(client.findAttribute(area, IWorkItem.PROJECT_AREA_PROPERTY, MONITOR), sandbox);
		waitFor(() -> !events.isEmpty());
		// The workflow change is read as ChangeDetails under the resolver's workflow property: the
		// old value is the origin area's workflow and the new value the sandbox's, each checked by
		// naming one of its states.
		ChangeDetails workflows = (ChangeDetails) events.get(0).getAttributeChangeDetails(WorkItemEventResolver.WORKFLOW_INFO_PROPERTY, ChangeDetails.class);
		assertEquals("New", ((IWorkflowInfo) workflows.getOldValue()).getStateName(Identifier.create(IState.class, "defect.state.new")));
		assertEquals("Open", ((IWorkflowInfo) workflows.getNewValue()).getStateName(Identifier.create(IState.class, "bug.state.open")));
		manager.disconnect(defect);
	}
}
