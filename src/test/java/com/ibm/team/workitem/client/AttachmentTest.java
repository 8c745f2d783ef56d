/*
 * Exercises attachment handling in the work item client against a logged-in repository. The first
 * test creates an attachment from a stream and links it to a work item, then checks that deleting
 * the attachment also drops the link and makes its content unreadable. The second test links a
 * local file by URI, which becomes an attachment on save, then renames, replaces and restores that
 * attachment through its ArtifactLink. The third test reads images through an image-service URL
 * and through resolveURL, which yields a local file URL. The static helpers share the cast to
 * WorkItemClient and the download and resolve steps.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.internal.ArtifactLink;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.client.internal.WorkItemWorkingCopyImpl;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

public class AttachmentTest {

	/**
	 * The cast assumes the library registered for IWorkItemClient is the WorkItemClient
	 * implementation, and throws ClassCastException otherwise.
	 */
	private static WorkItemClient client(ITeamRepository repo) {
		return (WorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
	}

	/**
	 * Downloads the content by the attachment's UUID string into memory and decodes it as UTF-8,
	 * so it can be compared directly with the uploaded text.
	 */
	private static String content(ITeamRepository repo, IAttachmentHandle attachment) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client(repo).getAttachmentContent(attachment.getItemId().getUuidValue(), out, MONITOR);
		return out.toString("UTF-8");
	}

	/**
	 * The reference must be an item reference whose referenced item is an attachment handle. Any
	 * other kind fails the casts.
	 */
	private static IAttachment attachment(ITeamRepository repo, IReference reference) throws TeamRepositoryException {
		return (IAttachment) client(repo).getAuditableCommon().resolveAuditable((IAttachmentHandle) ((IItemReference) reference).getReferencedItem(),
				IAttachment.DEFAULT_PROFILE, MONITOR);
	}

	/**
	 * Writes the text as UTF-8 into a new file inside a fresh temporary directory and returns its
	 * file URI, which the tests wrap in a reference to be uploaded. Only the file is marked for
	 * deletion at exit.
	 */
	private static URI file(String name, String text) throws Exception {
		File file = new File(Files.createTempDirectory("attach").toFile(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		file.deleteOnExit();
		return file.toURI();
	}

	@Test
	public void createdAttachmentsAreLinkedReadAndDeleted() throws Exception {
		ITeamRepository repo = Fixture.login("attach-create", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		WorkItemClient client = client(repo);
		IAttachment attachment = client.createAttachment(area, "notes.txt", "Notes", "text/plain", "UTF-8",
				new ByteArrayInputStream("release notes v29".getBytes(StandardCharsets.UTF_8)), MONITOR);
		// The test expects the first attachment in this repository to get id 1.
		assertEquals(1, attachment.getId());
		assertEquals("notes.txt", attachment.getName());
		assertEquals("release notes v29", content(repo, attachment));
		// The content info for the stored bytes must carry a 64-character hash string.
		assertEquals(64, client.retrieveAttachmentContentInfo(attachment.getItemId(), MONITOR).hash.length());

		IWorkItemHandle handle = WorkItemDeleteTest.create(area, "With attachment");
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		// connect must come before getWorkingCopy. After the save, disconnect releases the working
		// copy, and the server state is then read through resolveWorkItemReferences.
		manager.connect(handle, IWorkItem.FULL_PROFILE, MONITOR);
		WorkItemWorkingCopy copy = manager.getWorkingCopy(handle);
		copy.getReferences().add(WorkItemEndPoints.ATTACHMENT, WorkItemLinkTypes.createAttachmentReference(attachment));
		assertTrue(copy.save(MONITOR).isOK());
		manager.disconnect(handle);
		assertEquals(1, client.resolveWorkItemReferences(handle, MONITOR).getReferences(WorkItemEndPoints.ATTACHMENT).size());

		// Deleting the attachment removes its link from the work item as well, so the count drops
		// from 1 to 0. The content download must then throw TeamRepositoryException.
		client.deleteAttachments(Collections.<IAttachmentHandle> singletonList(attachment), MONITOR);
		assertEquals(0, client.resolveWorkItemReferences(handle, MONITOR).getReferences(WorkItemEndPoints.ATTACHMENT).size());
		try {
			content(repo, attachment);
			fail("deleted");
		} catch (TeamRepositoryException expected) {
		}
	}

	@Test
	public void localFilesAreUploadedOnSaveAndRenamedReplacedAndRestored() throws Exception {
		ITeamRepository repo = Fixture.login("attach-upload", "alice");
		IWorkItemHandle handle = WorkItemDeleteTest.create(Fixture.projectArea(repo), "Uploads");
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		manager.connect(handle, IWorkItem.FULL_PROFILE, MONITOR);
		// Cast to the implementation class to reach getArtifactLinks.
		WorkItemWorkingCopyImpl copy = (WorkItemWorkingCopyImpl) manager.getWorkingCopy(handle);
		// A reference to a local file URI is uploaded as a new attachment when the copy is saved.
		// Afterwards the reference resolves to an attachment that carries the file's name and
		// content.
		copy.getReferences().add(WorkItemEndPoints.ATTACHMENT, IReferenceFactory.INSTANCE.createReferenceFromURI(file("log.txt", "first log"), null));
		assertTrue(copy.save(MONITOR).isOK());
		IReference reference = copy.getReferences().getReferences(WorkItemEndPoints.ATTACHMENT).get(0);
		IAttachment first = attachment(repo, reference);
		// The link comment combines the attachment id with its name, as in "1: log.txt" for the
		// first attachment.
		assertEquals("1: log.txt", reference.getComment());
		assertEquals("log.txt", first.getName());
		assertEquals("first log", content(repo, first));
		// The copied state still holds the original name and content for the restore step below.
		IAttachment firstState = (IAttachment) first.getWorkingCopy(); // the shared item will change

		ArtifactLink link = copy.getArtifactLinks().get(0);
		link.setName("trace.txt");
		// Renaming and replacing are saved together. The attachment keeps its item id, and only
		// its name and content change.
		link.replace(IReferenceFactory.INSTANCE.createReferenceFromURI(file("trace.txt", "second log"), null));
		assertTrue(copy.save(MONITOR).isOK());
		IAttachment replaced = attachment(repo, copy.getReferences().getReferences(WorkItemEndPoints.ATTACHMENT).get(0));
		assertTrue(replaced.sameItemId(first));
		assertEquals("trace.txt", replaced.getName());
		assertEquals("second log", content(repo, replaced));

		// Restoring the saved state brings back both the first content and the name "log.txt". The
		// work item still has exactly one attachment link afterwards.
		copy.getArtifactLinks().get(0).restore(firstState);
		assertTrue(copy.save(MONITOR).isOK());
		assertEquals("first log", content(repo, first));
		assertEquals("log.txt", attachment(repo, copy.getReferences().getReferences(WorkItemEndPoints.ATTACHMENT).get(0)).getName());
		assertEquals(1, client(repo).resolveWorkItemReferences(handle, MONITOR).getReferences(WorkItemEndPoints.ATTACHMENT).size());
		manager.disconnect(handle);
	}

	@Test
	public void imagesComeFromTheServerAndAreCachedLocally() throws Exception {
		ITeamRepository repo = Fixture.login("images", "alice");
		IProjectArea sandbox = null;
		for (IProjectArea area : ((IProcessItemService) repo.getClientLibrary(IProcessItemService.class)).findAllProjectAreas(
				Collections.<String> emptyList(), MONITOR)) {
			// Keeps the last project area named "Sandbox", or null if there is none.
			sandbox = "Sandbox".equals(area.getName()) ? area : sandbox;
		}
		// The image-service URL ends in the Sandbox project area's UUID, and the image paths are
		// appended to it.
		String service = "https://images.example.com/ccm/service/com.ibm.team.workitem.common.internal.model.IImageContentService/processattachment/"
				+ sandbox.getItemId().getUuidValue();
		WorkItemClient client = client(repo);
		byte[] icon = "GIF89a: a red bug".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(icon, client.getImageContent(URI.create(service + "/workitemtypes/defect.gif"), MONITOR).getInputStream().readAllBytes());
		// The overload with the boolean flag and a query string returns the same bytes.
		assertArrayEquals(icon, client.getImageContent(URI.create(service + "/workitemtypes/defect.gif?overlay=new"), true, MONITOR).getInputStream()
				.readAllBytes());
		// A missing image yields null here, while resolveURL throws for the same path below.
		assertNull(client.getImageContent(URI.create(service + "/workitemtypes/none.gif"), MONITOR));
		// A percent-encoded space in the file name still finds the image.
		assertArrayEquals(icon, client.getImageContent(URI.create(service + "/workitemtypes/my%20icon-1.gif"), MONITOR).getInputStream().readAllBytes());

		// resolveURL copies the image into a local file and returns a file URL. A second call
		// returns the same URL, and the file is deleted afterwards.
		URL local = client.resolveURL(new URL(service + "/workitemtypes/defect.gif"), MONITOR);
		assertEquals("file", local.getProtocol());
		assertArrayEquals(icon, Files.readAllBytes(new File(local.toURI()).toPath()));
		assertEquals(local, client.resolveURL(new URL(service + "/workitemtypes/defect.gif"), MONITOR));
		new File(local.toURI()).delete();
		try {
			client.resolveURL(new URL(service + "/workitemtypes/none.gif"), MONITOR);
			fail("no image");
		} catch (ItemNotFoundException expected) {
		}
		// Such a URL keeps its https protocol instead of becoming a local file URL.
		assertEquals("https", client.resolveURL(new URL("https://example.com/x.gif"), MONITOR).getProtocol()); // not an image service URL
	}
}
