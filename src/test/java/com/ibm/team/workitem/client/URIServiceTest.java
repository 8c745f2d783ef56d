/*
 * Tests that URIs built for work items, their comments and attachments lead back to the same
 * repository, item type, handle and object, and that URIs naming nothing resolve to null. Each
 * test logs into its own fixture repository and creates what it needs. It then builds URIs through
 * the service's factory methods and checks each resolver against the created item.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;

public class URIServiceTest {

	/**
	 * Unwraps a resolved comment to its plain text; the cast fails the test if the URI resolved to
	 * anything other than a comment.
	 */
	private static String comment(Object resolved) {
		return ((IComment) resolved).getHTMLContent().getPlainText();
	}

	@Test
	public void urisOfItemsAndTheirPartsResolveBack() throws Exception {
		ITeamRepository repo = Fixture.login("//uris", "alice"); // a hierarchical repository URI, as servers have
		IProjectArea area = Fixture.projectArea(repo);
		WorkItemClient client = (WorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
		IWorkItem item = client.fetchCurrentWorkItem(LabelProviderTest.createDefect(repo, area), IWorkItem.FULL_PROFILE, MONITOR);

		// The same URI must give back the logged-in repository instance, its URI, the work item
		// type and a handle with the created item's id.
		URI itemUri = URIService.createAuditableURI(repo, item);
		assertSame(repo, URIService.findTeamRepository(itemUri));
		assertEquals(URI.create(repo.getRepositoryURI()), URIService.findTeamRepositoryURI(itemUri));
		assertEquals(IWorkItem.ITEM_TYPE, URIService.findItemType(itemUri));
		assertTrue(item.sameItemId(URIService.resolveItemHandle(itemUri)));
		// Resolving without a monitor yields the work item itself, whose number the test expects
		// to be 1.
		assertEquals(1, ((IWorkItem) URIService.resolveObject(itemUri)).getId());

		URI commentUri = URIService.createAuditableURI(repo, item.getComments().getContents()[0]);
		// A comment URI built from the comment must equal the one built from the item and the
		// comment's index 0.
		assertEquals(commentUri, URIService.createWorkItemCommentURI(item, 0));
		assertEquals("Seen twice", comment(URIService.resolveObject(commentUri, MONITOR)));
		// The path query names the same comment by hand; %2F is the encoded slash of
		// internalComments/0.
		assertEquals("Seen twice", comment(URIService.resolveObject(URI.create(itemUri + "?path=internalComments%2F0"))));

		// A URI by work item number, not by item id, must resolve to the same item and item type.
		URI byNumber = URIService.createWorkItemURI(repo, 1);
		assertEquals(IWorkItem.ITEM_TYPE, URIService.findItemType(byNumber));
		assertTrue(item.sameItemId(URIService.resolveItemHandle(byNumber)));
		assertEquals("Seen twice", comment(URIService.resolveObject(URIService.createWorkItemCommentURI(repo, 1, 0))));

		IAttachment attachment = client.createAttachment(area, "log.txt", "The log", "text/plain", "UTF-8",
				new ByteArrayInputStream("boom".getBytes("UTF-8")), MONITOR);
		// Attachments are addressed by their numeric id and resolve to the stored attachment with
		// its name.
		URI attachmentUri = URIService.createAttachmentURI(repo, attachment.getId());
		assertTrue(attachment.sameItemId(URIService.resolveItemHandle(attachmentUri)));
		assertEquals("log.txt", ((IAttachment) URIService.resolveObject(attachmentUri)).getName());
	}

	@Test
	public void urisThatNameNothingResolveToNull() throws Exception {
		ITeamRepository repo = Fixture.login("uris-missing", "alice");
		// No item has been created in this repository yet, so number 1 names nothing and both
		// resolvers answer null.
		URI item = URIService.createWorkItemURI(repo, 1);
		assertNull(URIService.resolveItemHandle(item));
		assertNull(URIService.resolveObject(item));
		LabelProviderTest.createDefect(repo, Fixture.projectArea(repo));
		// Now item 1 exists but has no comment at index 5, which still yields null rather than an
		// exception.
		assertNull(URIService.resolveObject(URIService.createWorkItemCommentURI(repo, 1, 5)));
		// A host other than the logged-in repository gives no repository.
		assertNull(URIService.findTeamRepository(URI.create("https://elsewhere.example.com/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/1")));
		// A path under the repository that is no item resource has no item type.
		assertNull(URIService.findItemType(URI.create(repo.getRepositoryURI() + "web/projects")));
		// An itemOid URI whose last segment is no UUID resolves to null from both resolvers rather
		// than throwing.
		URI malformed = URI.create(repo.getRepositoryURI() + "resource/itemOid/com.ibm.team.workitem.WorkItem/_not-a-uuid");
		assertNull(URIService.resolveItemHandle(malformed));
		assertNull(URIService.resolveObject(malformed));
	}
}
