/*
 * Checks the full-text entries built for work items, attachments and queries, and the property
 * tester that answers expression tests on work item working copies. index mimics the indexer by
 * finding the factory contributed for an item's type and asking it for an entry; a null result
 * means no entry. The second test brings the defect's attributes up to date, then connects working
 * copies and queries the tester with each property name.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.fulltext.client.IInformationArtifactFactory;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.client.internal.WorkItemPropertyTester;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

public class InformationArtifactTest {

	/** What the indexer does: the factory registered for the item's type makes the entry. */
	private static IInformationArtifact index(IItem item) throws Exception {
		// Builds the type key as namespace URI, a dot and the type name, and compares it with each
		// contribution's itemType attribute; the first match creates the factory from its class
		// attribute, and no match returns null.
		String type = item.getItemType().getNamespaceURI() + "." + item.getItemType().getName();
		for (IConfigurationElement element : RegistryFactory.getRegistry().getConfigurationElementsFor("com.ibm.team.fulltext.client.informationArtifactFactories"))
			if (type.equals(element.getAttribute("itemType")))
				return ((IInformationArtifactFactory) element.createExecutableExtension("class")).create(item, false, MONITOR);
		return null;
	}

	private static String read(Reader reader) {
		// Lines are joined with "\n", so a trailing line break is dropped while a leading empty
		// line stays, as in "\nSeen twice".
		return new BufferedReader(reader).lines().collect(Collectors.joining("\n"));
	}

	@Test
	public void fullTextEntriesOfWorkItemsAttachmentsAndQueries() throws Exception {
		ITeamRepository repo = Fixture.login("fulltext", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		WorkItemClient client = (WorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		IWorkItemHandle handle = LabelProviderTest.createDefect(repo, area);
		IWorkItem item = client.fetchCurrentWorkItem(handle, IWorkItem.FULL_PROFILE, MONITOR);

		// Loads the logged-in contributor beforehand, as the indexer expects; the owner name Alice
		// then appears in the metadata below.
		client.getAuditableCommon().resolveAuditable(repo.loggedInContributor(), ItemProfile.CONTRIBUTOR_DEFAULT, MONITOR); // known to the indexer
		IInformationArtifact entry = index(item);
		// The title is the id, a colon and the plain summary, with "<save>" left unescaped.
		assertEquals("1: Crash on <save>", entry.getTitle());
		assertEquals("1: Crash on <save>", entry.getReference().getName());
		assertEquals(URIService.createAuditableURI(repo, item), entry.getReference().getURI());
		// Content starts with an empty line, followed by the comment text without its <b> markup.
		assertEquals("\nSeen twice", read(entry.getContent()));
		assertEquals("regression\ncrash\n", entry.getTags());
		// Metadata lines are compared as a set, so their order is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("1", "Alice", "UI", "Sprint 1", "sprint1", "Example Project")),
				new HashSet<String>(Arrays.asList(entry.getMetaData().split("\n"))));
		assertEquals(area.getItemId(), entry.getContext());
		assertEquals(area.getItemId(), entry.getOwner());
		// A freshly created item with no loaded data gets no entry.
		assertNull(index(IWorkItem.ITEM_TYPE.createItem())); // not fully loaded

		// The attachment's content is a single byte; its entry uses the file name as title and the
		// description as content.
		IAttachment attachment = client.createAttachment(area, "log.txt", "The log", "text/plain", "UTF-8", new ByteArrayInputStream(new byte[1]), MONITOR);
		entry = index(attachment);
		assertEquals("log.txt", entry.getTitle());
		assertEquals("The log", read(entry.getContent()));
		assertEquals(area.getItemId(), entry.getOwner());

		IQueryClient queries = (IQueryClient) repo.getClientLibrary(IQueryClient.class);
		IQueryDescriptor query = queries.createQuery(area, QueryClientTest.TYPE, "Open", QueryClientTest.where());
		query.setDescription("All open work");
		entry = index(queries.save(query, MONITOR));
		// A query's title is its name followed by the project area name in parentheses.
		assertEquals("Open (Example Project)", entry.getTitle());
		assertEquals("All open work", read(entry.getContent()));
		assertEquals(area.getItemId(), entry.getOwner());
		// A query with an empty name gets no entry, and neither does the contributor.
		assertNull(index(queries.createQuery(area, QueryClientTest.TYPE, "", QueryClientTest.where())));
		assertNull(index(repo.loggedInContributor()));
	}

	@Test
	public void propertyTesterAnswersForWorkingCopies() throws Exception {
		ITeamRepository repo = Fixture.login("property-tester", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		WorkItemClient client = (WorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		IWorkItemHandle defect = LabelProviderTest.createDefect(repo, area);
		// Creates an enhancement with only a summary; it serves as the item expected to lack the
		// customer attribute.
		IWorkItemHandle enhancement = new WorkItemOperation("New") {
			@Override
			protected void execute(WorkItemWorkingCopy workingCopy, org.eclipse.core.runtime.IProgressMonitor monitor) {
				workingCopy.getWorkItem().setHTMLSummary(XMLString.createFromPlainText("Faster"));
			}
		}.run(area, "enhancement", MONITOR);
		// The first update saves the defect once; the second finds nothing left to change and
		// saves none.
		assertEquals(1, client.updateWorkItemAttributes(Collections.singletonList(defect), MONITOR).getSaveResults().size());
		assertEquals(0, client.updateWorkItemAttributes(Collections.singletonList(defect), MONITOR).getSaveResults().size());

		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		manager.connectCurrent(Arrays.asList(defect, enhancement), IWorkItem.FULL_PROFILE, MONITOR);
		WorkItemWorkingCopy copy = manager.getWorkingCopy(defect);
		WorkItemPropertyTester tester = new WorkItemPropertyTester(); // called as the expression framework calls it
		Object severity = Identifier.create(ILiteral.class, "severity.literal.l5");
		// For workItemProperty and workItemAttribute, the first argument is the attribute id, and
		// the expected value is compared with the item's value, here literal identifiers.
		assertTrue(tester.test(copy, "workItemProperty", new Object[] { IWorkItem.SEVERITY_PROPERTY }, severity));
		assertTrue(tester.test(copy, "workItemAttribute", new Object[] { "com.example.impact" }, Identifier.create(ILiteral.class, "impact.literal.high")));
		// The defect's customer value is not "ACME", yet the defect has that attribute while the
		// enhancement does not.
		assertFalse(tester.test(copy, "workItemAttribute", new Object[] { "com.example.customer" }, "ACME"));
		assertTrue(tester.test(copy, "workItemHasProperty", new Object[] { "com.example.customer" }, Boolean.TRUE));
		assertTrue(tester.test(manager.getWorkingCopy(enhancement), "workItemHasProperty", new Object[] { "com.example.customer" }, Boolean.FALSE));
		assertFalse(tester.test(copy, "workItemHasProperty", new Object[] { "unknown" }, Boolean.FALSE));
		// workItemTypeCategory takes no arguments; the enhancement is expected to be in the defect
		// category, and the defect not in task.
		assertTrue(tester.test(manager.getWorkingCopy(enhancement), "workItemTypeCategory", null, "defect"));
		assertFalse(tester.test(copy, "workItemTypeCategory", null, "task"));
		try {
			// A non-string expected value fails an assertion inside the tester.
			tester.test(copy, "workItemTypeCategory", null, Boolean.TRUE);
			fail("wrong expected value");
		} catch (AssertionFailedException expected) {
		}
		manager.disconnect(defect);
		manager.disconnect(enhancement);
	}
}
