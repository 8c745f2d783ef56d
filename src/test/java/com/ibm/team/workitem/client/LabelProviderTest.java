/*
 * Checks the text the label provider gives for each kind of work item attribute value, and for no
 * value, unknown literals and missing items. createDefect saves a defect whose attributes cover
 * those kinds and is also used by InformationArtifactTest. label looks the attribute up in the
 * project area and asks the provider for the text of either the item's value or a value given
 * directly. The category, iteration and access group lookups search the seeded repository by name.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.Test;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.client.internal.AuditableClient;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public class LabelProviderTest {

	/**
	 * One timestamp serves as the due date, the comment date and the approval due date, so each
	 * expected label derives from it.
	 */
	static final Timestamp DATE = Timestamp.valueOf("2024-05-06 07:08:00");

	/**
	 * Scans all categories in the small profile for a name match and fails with the name if none
	 * matches.
	 */
	static ICategory category(ITeamRepository repo, String name) throws Exception {
		for (ICategory category : auditables(repo).findAuditables(ICategory.SMALL_PROFILE, MONITOR))
			if (name.equals(category.getName()))
				return category;
		throw new AssertionError(name);
	}

	/**
	 * Same name search over iterations, using the default iteration profile.
	 */
	static IIteration iteration(ITeamRepository repo, String name) throws Exception {
		for (IIteration iteration : auditables(repo).findAuditables(ItemProfile.ITERATION_DEFAULT, MONITOR))
			if (name.equals(iteration.getName()))
				return iteration;
		throw new AssertionError(name);
	}

	static AuditableClient auditables(ITeamRepository repo) {
		return (AuditableClient) repo.getClientLibrary(IAuditableClient.class);
	}

	/** Adds a part (comment, approval...) with the given feature values to a list of the work item. */
	@SuppressWarnings("unchecked")
	static void addPart(IWorkItem item, EReference list, Object... featureValues) {
		// The part is an instance of the list reference's element type.
		EObject part = EcoreUtil.create(list.getEReferenceType());
		// featureValues alternate feature name and value, so "id", 1, "name", "Review" sets id to
		// 1 and name to Review; an odd count runs past the array end.
		for (int i = 0; i < featureValues.length; i += 2)
			part.eSet(part.eClass().getEStructuralFeature((String) featureValues[i]), featureValues[i + 1]);
		((List<EObject>) ((EObject) item).eGet(list)).add(part);
	}

	/** A defect of alice, filed against UI, planned for Sprint 1, with severity, impact, tags, estimate, a comment and approvals. */
	static IWorkItemHandle createDefect(final ITeamRepository repo, final IProjectArea area) throws Exception {
		// Looked up outside the operation so the anonymous class can use them as final locals.
		final IWorkItemClient client = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		final ICategory ui = category(repo, "UI");
		final IIteration sprint = iteration(repo, "Sprint 1");
		return new WorkItemOperation("Create", IWorkItem.FULL_PROFILE) {
			@Override
			protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				IWorkItem item = workingCopy.getWorkItem();
				// Built from plain text; labels and index titles read back "Crash on <save>".
				item.setHTMLSummary(XMLString.createFromPlainText("Crash on <save>"));
				item.setOwner(repo.loggedInContributor());
				set(item, IWorkItem.CATEGORY_PROPERTY, ui);
				set(item, IWorkItem.TARGET_PROPERTY, sprint);
				set(item, IWorkItem.SEVERITY_PROPERTY, Identifier.create(ILiteral.class, "severity.literal.l5"));
				set(item, "com.example.impact", Identifier.create(ILiteral.class, "impact.literal.high"));
				set(item, IWorkItem.TAGS_PROPERTY, Arrays.asList("regression", "crash"));
				set(item, IWorkItem.DURATION_PROPERTY, (2 * 24 * 60 + 30) * 60 * 1000L);
				set(item, IWorkItem.DUE_DATE_PROPERTY, DATE);
				ModelPackage model = ModelPackage.eINSTANCE;
				// One comment by alice, dated DATE; the index entry shows it without its markup.
				addPart(item, model.getWorkItem_InternalComments(), "content", "Seen <b>twice</b>", "creator", repo.loggedInContributor(), "creationDate", DATE);
				// Approval descriptor id 1; the approval below points to it through descriptorId
				// 1, which gives the descriptor its approved state.
				addPart(item, model.getWorkItem_InternalApprovalDescriptors(), "id", 1, "name", "Review", "dueDate", DATE);
				addPart(item, model.getWorkItem_InternalApprovals(), "descriptorId", 1, "approver", repo.loggedInContributor(), "stateIdentifier",
						"com.ibm.team.workitem.approvalState.approved");
			}

			private void set(IWorkItem item, String attributeId, Object value) throws com.ibm.team.repository.common.TeamRepositoryException {
				// Finds the attribute by id in the area with no monitor, then sets the value.
				item.setValue(client.findAttribute(area, attributeId, null), value);
			}
		}.run(area, "defect", MONITOR);
	}

	@Test
	public void labelsOfEachKindOfValue() throws Exception {
		ITeamRepository repo = Fixture.login("labels", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemClient client = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		IWorkItem item = client.fetchCurrentWorkItem(createDefect(repo, area), IWorkItem.FULL_PROFILE, MONITOR);
		IWorkflowInfo workflow = client.findWorkflowInfo(item, MONITOR);
		// Expected date text uses ICU's medium date and short time style in the default locale;
		// the comment and approval labels must match it.
		String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(DATE);

		assertEquals("1", label(client, area, workflow, IWorkItem.ID_PROPERTY, item, null));
		assertEquals("Crash on <save>", label(client, area, workflow, IWorkItem.SUMMARY_PROPERTY, item, null));
		assertEquals("Defect", label(client, area, workflow, IWorkItem.TYPE_PROPERTY, item, null));
		assertEquals("Alice", label(client, area, workflow, IWorkItem.OWNER_PROPERTY, item, null));
		// The category label is expected with three leading spaces.
		assertEquals("   UI", label(client, area, workflow, IWorkItem.CATEGORY_PROPERTY, item, null));
		assertEquals("Sprint 1", label(client, area, workflow, IWorkItem.TARGET_PROPERTY, item, null));
		assertEquals("New", label(client, area, workflow, IWorkItem.STATE_PROPERTY, item, null));
		// With no item, the given value is labelled directly, here a raw resolution id with no
		// workflow.
		assertEquals("Fixed", label(client, area, null, IWorkItem.RESOLUTION_PROPERTY, null, "defect.resolution.fixed"));
		assertEquals("Major", label(client, area, workflow, IWorkItem.SEVERITY_PROPERTY, item, null));
		assertEquals("High", label(client, area, workflow, "com.example.impact", item, null));
		assertEquals("regression, crash", label(client, area, workflow, IWorkItem.TAGS_PROPERTY, item, null));
		assertEquals("48h 30m", label(client, area, workflow, IWorkItem.DURATION_PROPERTY, item, null));
		// A due date labels as its millisecond value, not as formatted text.
		assertEquals(String.valueOf(DATE.getTime()), label(client, area, workflow, IWorkItem.DUE_DATE_PROPERTY, item, null));
		assertEquals("Example Project", label(client, area, workflow, IWorkItem.PROJECT_AREA_PROPERTY, item, null));
		assertEquals("Example Project", label(client, area, workflow, IItem.CONTEXT_ID_PROPERTY, item, null));
		// The public context id labels as Public, while the item's own context labels as its
		// project area.
		assertEquals("Public", label(client, area, workflow, IItem.CONTEXT_ID_PROPERTY, null, IContext.PUBLIC));
		// The comments label counts the comments and names the last author and date.
		assertEquals("Comments: 1, last by Alice on " + date, label(client, area, workflow, IWorkItem.COMMENTS_PROPERTY, item, null));
		List<?> approvals = (List<?>) item.getValue(client.findAttribute(area, IWorkItem.APPROVALS_PROPERTY, MONITOR));
		// An approval labels as its state with the approver; its descriptor labels as name, state
		// and due date.
		assertEquals("Approved (Alice)", label(client, area, workflow, IWorkItem.APPROVALS_PROPERTY, null, approvals.get(0)));
		List<?> descriptors = (List<?>) item.getValue(client.findAttribute(area, IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY, MONITOR));
		assertEquals("Review: Approved, due " + date, label(client, area, workflow, IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY, null, descriptors.get(0)));
	}

	@Test
	public void unassignedAndUnknownValues() throws Exception {
		ITeamRepository repo = Fixture.login("labels-unassigned", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemClient client = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		// A null owner, target or tag list labels as Unassigned.
		assertEquals("Unassigned", label(client, area, null, IWorkItem.OWNER_PROPERTY, null, null));
		assertEquals("Unassigned", label(client, area, null, IWorkItem.TARGET_PROPERTY, null, null));
		assertEquals("Unassigned", label(client, area, null, IWorkItem.TAGS_PROPERTY, null, null));
		// An identifier with no matching literal labels as its raw identifier.
		assertEquals("impact.literal.gone", label(client, area, null, "com.example.impact", null, Identifier.create(ILiteral.class, "impact.literal.gone")));
		// A handle to a freshly generated category id, for which no item exists, labels as Not
		// available.
		assertEquals("Not available", label(client, area, null, IWorkItem.CATEGORY_PROPERTY, null,
				ICategory.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID.generate(), null)));
	}

	@Test
	public void enumerationListsAndAccessGroups() throws Exception {
		ITeamRepository repo = Fixture.login("labels-lists", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemClient client = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		List<Identifier<ILiteral>> impacts = Arrays.asList(Identifier.create(ILiteral.class, "impact.literal.low"), Identifier.create(ILiteral.class, "impact.literal.high"));
		// A list of literals is labelled in list order, joined by a comma and a space.
		assertEquals("Low, High", label(client, area, null, "com.example.impacts", null, impacts));
		IAccessGroup auditors = auditables(repo).getAccessGroups("Auditors", 1, MONITOR)[0];
		// The group's context id labels as the group name.
		assertEquals("Auditors", label(client, area, null, IItem.CONTEXT_ID_PROPERTY, null, auditors.getGroupContextId()));
	}

	/** The label of the attribute's value in the item, or of the given value when the item is null. */
	private static String label(IWorkItemClient client, IProjectArea area, IWorkflowInfo workflow, String attributeId, IWorkItem item, Object value)
			throws Exception {
		// Finds the attribute by id with the shared monitor and builds a provider for it with the
		// given workflow, which may be null.
		IAttribute attribute = client.findAttribute(area, attributeId, MONITOR);
		return ((WorkItemClient) client).createLabelProvider(attribute, workflow).getText(item != null ? item.getValue(attribute) : value, MONITOR);
	}
}
