/*
 * Tests work item templates and e-mail templates against work items on the server. The create
 * helper builds a work item through a WorkItemOperation, sets its summary, owner and custom
 * customer attribute, and refetches it with the full profile. The template tests turn such items
 * into a template, then find, fetch, remove, import and instantiate it and inspect the work items
 * created. The e-mail tests render placeholder strings through IEmailTemplateClient against a
 * TemplateTestInstance. Ids in the assertions rely on each test logging in to its own repository,
 * where created items are numbered from 1.
 */
package com.ibm.team.workitem.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.internal.AuditableClient;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateTestInstance;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;

/** Work item templates and e-mail templates, on work items of the server. */
public class TemplateClientTest {

	/** A new work item on the server owned by the logged-in user, for the customer ACME. */
	private static IWorkItem create(final ITeamRepository repository, String type, final String summary) throws TeamRepositoryException {
		final IWorkItemClient client= (IWorkItemClient) repository.getClientLibrary(IWorkItemClient.class);
		IWorkItemHandle handle= new WorkItemOperation("Create") {
			@Override
			protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
				IWorkItem workItem= workingCopy.getWorkItem();
				workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
				workItem.setOwner(repository.loggedInContributor());
				// The custom attribute is looked up in the item's own project area and set to a
				// plain string.
				workItem.setValue(client.findAttribute(workItem.getProjectArea(), "com.example.customer", monitor), "ACME");
			}
		}.run(Fixture.projectArea(repository), type, Fixture.MONITOR);
		// The operation returns only a handle, so the item is fetched again with the full profile
		// for callers that read its attributes.
		return client.fetchCurrentWorkItem(handle, IWorkItem.FULL_PROFILE, Fixture.MONITOR);
	}

	private static IWorkItemTemplateClient client(ITeamRepository repository) {
		return (IWorkItemTemplateClient) repository.getClientLibrary(IWorkItemTemplateClient.class);
	}

	@Test
	public void createFindAndInstantiate() throws Exception {
		ITeamRepository repository= Fixture.login("templates", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		// The angle brackets in the summary test escaping: the template content holds them escaped
		// twice, yet the created items get the plain text back.
		List<IWorkItem> items= List.of(create(repository, "defect", "Plan <the> release"), create(repository, "task", "Build"));
		IWorkItemTemplateClient client= client(repository);
		// The server generates the identifier for the area; it is then used to build the handle
		// passed to createTemplate.
		String id= client.createTemplateIdentifier(area, Fixture.MONITOR);
		client.createTemplate(new WorkItemTemplateHandle(id, area), items, Fixture.MONITOR);
		assertEquals(id, client.getTemplateHandle(id, area, Fixture.MONITOR).getId());
		assertEquals(List.of(id), ids(client.getTemplateHandles(area, Fixture.MONITOR)));
		// An unknown id gives null rather than an exception.
		assertNull(client.getTemplateHandle("other", area, Fixture.MONITOR));
		IWorkItemTemplate template= client.fetchTemplate(client.getTemplateHandle(id, area, Fixture.MONITOR), Fixture.MONITOR);
		assertTrue(template.getContent(), template.getContent().contains("Plan &amp;lt;the&amp;gt; release"));

		// An IAttributeVariable needs only the attribute id, so a lambda is enough; this one
		// targets the description.
		IAttributeVariable description= () -> IWorkItem.DESCRIPTION_PROPERTY;
		// Returns the ids of the created work items: the two source items have ids 1 and 2, so the
		// template's copies get 3 and 4.
		int[] numbers= client.instantiateTemplate(template, Map.of(description, XMLString.createFromPlainText("For 2.0")), Collections.emptyMap(), Fixture.MONITOR);
		assertArrayEquals(new int[] { 3, 4 }, numbers);
		List<String> created= new ArrayList<String>();
		for (IWorkItem item : ((AuditableClient) repository.getClientLibrary(IAuditableClient.class)).findAuditables(IWorkItem.FULL_PROFILE, Fixture.MONITOR)) {
			// Only ids above 2 are new items; each must be created by and owned by the logged-in
			// user.
			if (item.getId() > 2) {
				assertTrue(item.getCreator().sameItemId(repository.loggedInContributor()) && item.getOwner().sameItemId(repository.loggedInContributor()));
				created.add(item.getId() + " " + item.getWorkItemType() + " " + item.getState2().getStringIdentifier() + " "
						+ item.getHTMLSummary().getPlainText() + " / " + item.getHTMLDescription().getPlainText());
			}
		}
		// Sorting makes the comparison independent of the order findAuditables returns; each line
		// starts with its id, so 3 comes before 4.
		Collections.sort(created);
		// Each new item keeps its type, starts in its type's initial state, copies the summary and
		// takes its description from the variable.
		assertEquals(List.of("3 defect defect.state.new Plan <the> release / For 2.0", "4 task task.state.open Build / For 2.0"), created);
	}

	@Test
	public void importAndRemove() throws Exception {
		ITeamRepository repository= Fixture.login("templates-import", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		IWorkItemTemplateClient client= client(repository);
		IWorkItemTemplateHandle handle= new WorkItemTemplateHandle(client.createTemplateIdentifier(area, Fixture.MONITOR), area);
		client.createTemplate(handle, List.of(create(repository, "task", "Review")), Fixture.MONITOR);
		IWorkItemTemplate template= client.fetchTemplate(handle, Fixture.MONITOR);
		// After removal the template list is empty and instantiating through the old handle fails.
		client.removeTemplate(handle, Fixture.MONITOR);
		assertEquals(List.of(), ids(client.getTemplateHandles(area, Fixture.MONITOR)));
		try {
			client.instantiateTemplate(handle, Collections.emptyMap(), null, Fixture.MONITOR);
			fail();
		} catch (TeamRepositoryException expected) {
		}
		// Import without overwrite succeeds only while no template with that id exists, so the
		// repeated import fails and the import with overwrite set to true succeeds.
		client.importTemplate(template, false, Fixture.MONITOR);
		try {
			client.importTemplate(template, false, Fixture.MONITOR);
			fail();
		} catch (TeamRepositoryException expected) {
		}
		client.importTemplate(template, true, Fixture.MONITOR);
		assertEquals(List.of(handle.getId()), ids(client.getTemplateHandles(area, Fixture.MONITOR)));
		// Only one item exists in this repository, with id 1, so the template's single copy gets
		// id 2.
		assertArrayEquals(new int[] { 2 }, client.instantiateTemplate(handle, Collections.emptyMap(), null, Fixture.MONITOR));
	}

	@Test
	public void customValuesInTemplatesAndEmails() throws Exception {
		ITeamRepository repository= Fixture.login("templates-custom", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		IWorkItemClient workItemClient= (IWorkItemClient) repository.getClientLibrary(IWorkItemClient.class);
		IAttribute customer= workItemClient.findAttribute(area, "com.example.customer", Fixture.MONITOR);
		IWorkItemTemplateClient client= client(repository);
		IWorkItemTemplateHandle handle= new WorkItemTemplateHandle(client.createTemplateIdentifier(area, Fixture.MONITOR), area);
		client.createTemplate(handle, List.of(create(repository, "defect", "Template")), Fixture.MONITOR);
		IAttributeVariable variable= () -> "com.example.customer";
		// Without variables the copy keeps the source item's customer value; with the variable it
		// gets the new value.
		int kept= client.instantiateTemplate(handle, Collections.emptyMap(), null, Fixture.MONITOR)[0];
		int changed= client.instantiateTemplate(handle, Map.of(variable, "Globex"), null, Fixture.MONITOR)[0];
		Map<Integer, Object> customers= new HashMap<Integer, Object>();
		for (IWorkItem item : ((AuditableClient) repository.getClientLibrary(IAuditableClient.class)).findAuditables(IWorkItem.FULL_PROFILE, Fixture.MONITOR))
			customers.put(item.getId(), item.getValue(customer));
		assertEquals("ACME", customers.get(kept));
		assertEquals("Globex", customers.get(changed));

		// This item has no customer value, so that placeholder renders as empty text and nothing
		// follows "for ".
		IWorkItem unset= workItemClient.fetchCurrentWorkItem(WorkItemDeleteTest.create(area, "No customer"), IWorkItem.FULL_PROFILE, Fixture.MONITOR);
		IEmailTemplateClient emails= (IEmailTemplateClient) repository.getClientLibrary(IEmailTemplateClient.class);
		assertEquals("No customer for ", emails.generateOutputForTemplate(new TemplateTestInstance("${summary} for ${com.example.customer}", unset), Fixture.MONITOR).getOutput());
	}

	/**
	 * Maps handles to their ids, keeping list order.
	 */
	private static List<String> ids(List<IWorkItemTemplateHandle> handles) {
		List<String> result= new ArrayList<String>();
		for (IWorkItemTemplateHandle handle : handles)
			result.add(handle.getId());
		return result;
	}

	@Test
	public void emailTemplateOutput() throws Exception {
		ITeamRepository repository= Fixture.login("email-templates", "alice");
		IWorkItem item= create(repository, "defect", "Printer jams");
		IEmailTemplateClient client= (IEmailTemplateClient) repository.getClientLibrary(IEmailTemplateClient.class);
		// Placeholders cover built-in fields, dotted paths into referenced items and a custom
		// attribute; as the expected output shows, ${resolver.name} renders as nothing for this
		// item.
		String template= "${id}: ${summary} [${workItemType}] by ${creator.name} in ${projectArea.name} for ${com.example.customer}${resolver.name}";
		assertEquals("1: Printer jams [defect] by Alice in Example Project for ACME", client.generateOutputForTemplate(new TemplateTestInstance(template, item), Fixture.MONITOR).getOutput());
		try {
			// A placeholder naming no known attribute makes generation fail with
			// TeamRepositoryException instead of rendering empty text.
			client.generateOutputForTemplate(new TemplateTestInstance("${noSuchAttribute}", item), Fixture.MONITOR);
			fail();
		} catch (TeamRepositoryException expected) {
		}
	}
}
