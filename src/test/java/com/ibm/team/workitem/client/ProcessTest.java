/*
 * Exercises the process side of the auditable and work item client libraries against a fixture
 * repository. It covers finding process areas and definitions, development lines and current
 * iterations, saving iterations, and the refresh of cached items after a project area is
 * initialized. It also covers running process runnables and advisable operations, and reading a
 * project area's configuration, attachments, roles, permissions and work item settings. Each test
 * logs in to its own fixture scenario, and the expected names and ids are that scenario's data.
 * Lookups by name and renames done outside the client come from AuditableClientTest.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.AuditableClientTest.ITERATION_FULL;
import static com.ibm.team.workitem.client.AuditableClientTest.client;
import static com.ibm.team.workitem.client.AuditableClientTest.name;
import static com.ibm.team.workitem.client.AuditableClientTest.named;
import static com.ibm.team.workitem.client.AuditableClientTest.names;
import static com.ibm.team.workitem.client.AuditableClientTest.renameElsewhere;
import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.workitem.client.internal.AuditableClient;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.model.ESignatureInput;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;

/** Process areas, development lines, iterations, the process of an area. */
public class ProcessTest {

	/**
	 * Operation ids used for the permission checks and advisor lookups in the process
	 * specification.
	 */
	private static final String SAVE_WORK_ITEM= "com.ibm.team.workitem.operation.workItemSave";
	private static final String PLAN_ITERATION= "com.ibm.team.process.operation.planIteration";

	/**
	 * Resolves a team area by name with a full profile, so its name and other properties can be
	 * read.
	 */
	private static ITeamArea team(ITeamRepository repo, String name) throws Exception {
		return named(repo, ItemProfile.<ITeamArea> createFullProfile(ITeamArea.ITEM_TYPE), name);
	}

	@Test
	public void findsProcessAreasAndDefinitions() throws Exception {
		ITeamRepository repo= Fixture.login("process-areas", "alice");
		AuditableClient client= client(repo);
		IProjectArea area= Fixture.projectArea(repo);
		// With the logged-in contributor and the project area given, only two of the four areas
		// come back; with every filter null, all four process areas of the repository are
		// returned, teams listed after their project area.
		assertEquals(Arrays.asList("Example Project", "UI Team"), names(client.getProcessAreas(repo.loggedInContributor(), area, null, MONITOR)));
		assertEquals(Arrays.asList("Example Project", "Core Team", "UI Team", "Sandbox"), names(client.getProcessAreas(null, null, null, MONITOR)));
		ITeamArea core= team(repo, "Core Team");
		// Builds the absolute item URI of the team area; looking it up must resolve back to the
		// same area.
		URI location= Location.itemLocation(core, repo.getRepositoryURI()).toAbsoluteUri();
		assertEquals("Core Team", ((IProcessArea) client.findProcessAreaByURI(location, null, MONITOR)).getName());
		// A URI under the repository that ends in the project area's name also resolves to that
		// area.
		assertEquals("Sandbox", ((IProcessArea) client.findProcessAreaByURI(URI.create(repo.getRepositoryURI() + "process/project-areas/Sandbox"), null, MONITOR)).getName());
		assertEquals("Scrum", client.findProcessDefinition("scrum", null, MONITOR).getName());
		// An unknown process definition id yields null, not an exception.
		assertNull(client.findProcessDefinition("kanban", null, MONITOR));
	}

	@Test
	public void developmentLinesAndCurrentIterations() throws Exception {
		ITeamRepository repo= Fixture.login("process-lines", "alice");
		AuditableClient client= client(repo);
		IProjectArea area= Fixture.projectArea(repo);
		assertEquals("Maintenance", client.getDevelopmentLine(team(repo, "UI Team"), MONITOR).getName()); // the line of its top-level team
		// The project area's default line differs from the line the UI Team gets above.
		IDevelopmentLine main= client.findDefaultDevelopmentLine(area, MONITOR);
		assertEquals("Main Development", main.getName());
		// A development line can have more than one current iteration; here two are returned, in
		// this order.
		assertEquals(Arrays.asList("Release 1.0", "Sprint 2"), names(client.findCurrentIterations(main, MONITOR)));
		assertEquals(Arrays.asList("Main Development", "Maintenance"), names(client.getProcess(area, MONITOR).getDevelopmentLines(MONITOR)));
	}

	@Test
	public void savesProcessItemsAndIntervals() throws Exception {
		ITeamRepository repo= Fixture.login("process-save", "alice");
		AuditableClient client= client(repo);
		// Names are set on working copies, and both copies go to the server in one call; the saved
		// items come back in input order.
		IIteration sprint1= (IIteration) named(repo, ITERATION_FULL, "Sprint 1").getWorkingCopy();
		IIteration sprint2= (IIteration) named(repo, ITERATION_FULL, "Sprint 2").getWorkingCopy();
		sprint1.setName("Sprint A");
		sprint2.setName("Sprint B");
		List<IProcessItem> saved= client.saveProcessItems(Arrays.<IProcessItem> asList(sprint1, sprint2), MONITOR);
		assertEquals(Arrays.asList("Sprint A", "Sprint B"), names(saved));
		// A brand new iteration, put on Sprint 1's development line and stored through the work
		// item client's saveInterval rather than saveProcessItems.
		IIteration sprint3= (IIteration) IIteration.ITEM_TYPE.createItem();
		sprint3.setName("Sprint C");
		sprint3.setDevelopmentLine(sprint1.getDevelopmentLine());
		IIteration stored= ((WorkItemClient) repo.getClientLibrary(IWorkItemClient.class)).saveInterval(sprint3, MONITOR);
		assertEquals("Sprint C", client.resolveAuditable(stored, ItemProfile.ITERATION_DEFAULT, MONITOR).getName());
		// Five iterations exist in all once Sprint C is stored.
		assertEquals(5, client.findAuditables(ItemProfile.ITERATION_DEFAULT, MONITOR).size());
	}

	@Test
	public void initializingAProjectAreaRefreshesTheCachedConfiguration() throws Exception {
		ITeamRepository repo= Fixture.login("process-init", "alice");
		AuditableClient client= client(repo);
		repo.getClientLibrary(IWorkItemClient.class); // listens to project area changes
		IIteration sprint= named(repo, ITERATION_FULL, "Sprint 1");
		// The rename goes to the server without touching this client's cache, so the cached Sprint
		// 1 keeps its older state id until something refreshes it.
		IIteration renamed= renameElsewhere(repo, sprint, "Sprint One");
		IProjectArea sandbox= (IProjectArea) client.findProcessAreaByURI(URI.create(repo.getRepositoryURI() + "Sandbox"), null, MONITOR);
		assertFalse(sandbox.isInitialized());
		// A profile with no properties, used only to read the cache entry and compare state ids.
		ItemProfile<IIteration> none= ItemProfile.createProfile(IIteration.ITEM_TYPE, Collections.<String> emptyList());
		// Precondition: the cached copy is stale before the project area is initialized.
		assertFalse(client.findCachedAuditable(sprint, none).sameStateId(renamed));
		// Initializing the sandbox raises a project area change; the work item client's listener
		// reacts by refreshing the cached configuration.
		client.initializeProjectArea(sandbox, MONITOR);
		assertTrue(client.resolveAuditable(sandbox, ItemProfile.<IProjectArea> createFullProfile(IProjectArea.ITEM_TYPE), MONITOR).isInitialized());
		// Polls at most 100 times at 50 ms, about five seconds; the assertion after the loop fails
		// if the cache is still stale.
		for (int i= 0; i < 100 && !client.findCachedAuditable(sprint, none).sameStateId(renamed); i++)
			Thread.sleep(50); // the refresh runs in a job
		assertTrue(client.findCachedAuditable(sprint, none).sameStateId(renamed));
	}

	@Test
	public void executeRunsTheRunnableAndStopsOnErrors() throws Exception {
		ITeamRepository repo= Fixture.login("process-execute", "alice");
		AuditableClient client= client(repo);
		// A report of warning severity is returned as a status with that severity, and no
		// exception is thrown.
		assertEquals(IStatus.WARNING, client.execute(runnable(IStatus.WARNING), "Warn", MONITOR).getSeverity());
		try {
			// An error report makes execute throw; the exception carries the report, whose first
			// info is the runnable's own.
			client.execute(runnable(IStatus.ERROR), "Fail", MONITOR);
			fail();
		} catch (TeamOperationCanceledException e) {
			assertEquals("error", e.getReport().getInfos().get(0).getSummary());
		}
	}

	/**
	 * Builds a runnable whose report holds one info of the given severity, with summary "error"
	 * for ERROR and "warning" for anything else.
	 */
	private static ProcessRunnable runnable(final int severity) {
		return new ProcessRunnable() {
			@Override
			public IOperationReport run(IProgressMonitor monitor) {
				OperationReport report= new OperationReport("op");
				report.addInfo(new ReportInfo(severity, severity == IStatus.ERROR ? "error" : "warning", null));
				return report;
			}
		};
	}

	@Test
	public void processOfAnArea() throws Exception {
		ITeamRepository repo= Fixture.login("process-client", "alice");
		AuditableClient client= client(repo);
		IProjectArea area= Fixture.projectArea(repo);
		ITeamArea ui= team(repo, "UI Team");
		IAuditableCommonProcess process= client.getProcess(area, MONITOR);
		// The first element of the work item types configuration has id "defect"; an unknown
		// configuration id gives null.
		assertEquals("defect", process.findProcessConfiguration("com.ibm.team.workitem.configuration.workItemTypes", MONITOR).getElements()[0].getAttribute("id"));
		assertNull(process.findProcessConfiguration("com.example.none", MONITOR));
		// The attachment is looked up by its path in the project area's process; its content is
		// streamed through the auditable client and decoded as UTF-8.
		IProcessAttachment attachment= process.getProcessAttachment("/process/readme.txt", MONITOR);
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		client.retrieveContent(attachment.getContent(), out, MONITOR);
		assertEquals("Work items are triaged every Monday.", out.toString("UTF-8"));
		// The area has exactly one process attachment, and an unknown path gives null.
		assertEquals(1, process.getProcessAttachments(MONITOR).length);
		assertNull(process.getProcessAttachment("/process/none.txt", MONITOR));

		// The UI Team defines two roles, lead then developer. The logged-in user holds both in the
		// project area but only developer in the UI Team.
		assertEquals(Arrays.asList("lead", "developer"), ids(process.getRoles(ui, MONITOR)));
		assertEquals(Arrays.asList("lead", "developer"), ids(process.getContributorRoles(repo.loggedInContributor(), area, MONITOR)));
		assertEquals(Arrays.asList("developer"), ids(process.getContributorRoles(repo.loggedInContributor(), ui, MONITOR)));
		// With no process area given, both actions are allowed; in the UI Team, modify is allowed
		// and delete is not.
		assertArrayEquals(new boolean[] { true, true }, process.getPermittedActions(SAVE_WORK_ITEM, new String[] { "modify", "delete" }, MONITOR));
		assertArrayEquals(new boolean[] { true, false }, process.getPermittedActions(ui, SAVE_WORK_ITEM, new String[] { "modify", "delete" }, MONITOR));
		// Members are read from a fully resolved project area; filtering them by the lead role
		// leaves one contributor, the logged-in user.
		IContributorHandle[] members= ((IProcessArea) client.resolveAuditable(area, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), MONITOR)).getMembers();
		IContributorHandle[] leads= process.getContributorsWithRole(members, area, new String[] { "lead" }, MONITOR);
		assertEquals(1, leads.length);
		assertTrue(leads[0].sameItemId(repo.loggedInContributor()));

		assertEquals("Team leads plan iterations", process.findAdvisorDeclaration(ui, PLAN_ITERATION, "com.ibm.team.process.advisor.requiredRoles", MONITOR)
				.getConfigurationElement().getAttribute("name")); // the project area's, as the team area declares none
		// The project area declares no required-roles advisor for saving work items, so the lookup
		// gives null.
		assertNull(process.findAdvisorDeclaration(area, SAVE_WORK_ITEM, "com.ibm.team.process.advisor.requiredRoles", MONITOR));
	}

	/**
	 * Maps roles to their ids, keeping their order.
	 */
	private static List<String> ids(List<com.ibm.team.process.common.IRole> roles) {
		String[] ids= new String[roles.size()];
		for (int i= 0; i < ids.length; i++)
			ids[i]= roles.get(i).getId();
		return Arrays.asList(ids);
	}

	@Test
	public void failingAdvisorStopsTheOperation() throws Exception {
		ITeamRepository repo= Fixture.login("process-advice", "alice");
		AuditableClient client= client(repo);
		IProjectArea area= Fixture.projectArea(repo);
		IAuditableCommonProcess process= client.getProcess(area, MONITOR);
		// A one-element array, so the anonymous operations can record whether run was called.
		final boolean[] ran= new boolean[1];
		// In the project area the advice passes, so run is called and the status is OK.
		assertEquals(IStatus.OK, process.adviseAndExecute(new AdvisableOperation(PLAN_ITERATION, null, area) {
			@Override
			public void run(IProgressMonitor monitor) {
				ran[0]= true;
			}
		}, MONITOR).getSeverity());
		assertTrue(ran[0]);
		ran[0]= false;
		try {
			process.adviseAndExecute(new AdvisableOperation(PLAN_ITERATION, null, team(repo, "UI Team")) { // alice leads no team there
				@Override
				public void run(IProgressMonitor monitor) {
					ran[0]= true;
				}
			}, MONITOR);
			// Reaching this line means the advisor let the operation through.
			fail();
		} catch (TeamOperationCanceledException e) {
			// The report carries the advisor's error, summarized with the advisor declaration's
			// name.
			assertEquals(IStatus.ERROR, e.getReport().getSeverity());
			assertEquals("Team leads plan iterations", e.getReport().getInfos().get(0).getSummary());
		}
		// The operation's run was never called because advice failed first.
		assertFalse(ran[0]);
	}

	@Test
	public void workItemProcessSettings() throws Exception {
		ITeamRepository repo= Fixture.login("process-workitem", "alice");
		WorkItemClient workItemClient= (WorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		IProjectArea area= Fixture.projectArea(repo);
		IWorkItemWorkingCopyManager manager= workItemClient.getWorkItemWorkingCopyManager();
		// Creates a new, unsaved defect: the manager connects a fresh working copy of the defect
		// type, and its work item is read from that copy.
		IWorkItem workItem= manager.getWorkingCopy(manager.connectNew(workItemClient.findWorkItemType(area, "defect", MONITOR), MONITOR)).getWorkItem();
		// guessCategory picks the category from team membership, and the category is resolved to
		// read its name.
		assertEquals("UI", name(client(repo).resolveAuditable(workItemClient.guessCategory(workItem, MONITOR), ItemProfile.createFullProfile(
				com.ibm.team.workitem.common.model.ICategory.ITEM_TYPE), MONITOR))); // alice is in the UI team
		// The verify action is configured to need an e-signature with this message and a required
		// comment; the resolve action has no configuration, so null.
		ESignatureInput signature= workItemClient.getESignatureConfigData(workItem, "defect.action.verify");
		assertEquals("I verified that the fix works.", signature.getMessage());
		assertTrue(signature.isCommentRequired());
		assertNull(workItemClient.getESignatureConfigData(workItem, "defect.action.resolve"));
		// The project area's deliverables, in the order they are stored.
		assertEquals(Arrays.asList("1.0", "0.9 Beta"), names(workItemClient.resolveDeliverableWorkingCopy(area, MONITOR).getDeliverables()));
	}
}
