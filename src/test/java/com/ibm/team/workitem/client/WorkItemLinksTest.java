/*
 * Tests links between work items: saving references on a working copy, resolving them from both
 * ends, removing them, and how saves reach working copies connected for the other end. The end
 * point descriptors come from the link type registry. A target end is added on the saving item,
 * and the source end of the same type is what the other item sees. targets turns a reference list
 * into item ids and URIs so the tests compare plain lists.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.ILink;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

public class WorkItemLinksTest {

	/**
	 * Target end of the related work item link; the source end of the same type is the back link
	 * on the other item.
	 */
	private static final IEndPointDescriptor RELATED = ILinkTypeRegistry.INSTANCE.getLinkType(WorkItemLinkTypes.RELATED_WORK_ITEM).getTargetEndPointDescriptor();
	/**
	 * Target end for links to URIs outside the repository.
	 */
	private static final IEndPointDescriptor ARTIFACT = ILinkTypeRegistry.INSTANCE.getLinkType(WorkItemLinkTypes.RELATED_ARTIFACT).getTargetEndPointDescriptor();
	/**
	 * Target end of the parent link, added on the child; the source end lists the children on the
	 * parent.
	 */
	private static final IEndPointDescriptor PARENT = ILinkTypeRegistry.INSTANCE.getLinkType(WorkItemLinkTypes.PARENT_WORK_ITEM).getTargetEndPointDescriptor();
	/**
	 * An external URI that the artifact reference carries and the assertions compare against.
	 */
	private static final URI SPEC = URI.create("https://example.com/spec.html");

	private static IWorkItemClient client(ITeamRepository repo) {
		return (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
	}

	/** The items and URIs the references of one end point refer to. */
	private static List<Object> targets(IWorkItemReferences references, IEndPointDescriptor endPoint) {
		// Keeps the order of getReferences, so the assertions compare lists in that order.
		List<Object> result = new ArrayList<Object>();
		for (IReference reference : references.getReferences(endPoint)) {
			// Item references give the referenced item id; any other reference is taken as a URI
			// reference and gives its URI.
			result.add(reference.isItemReference() ? ((IItemReference) reference).getReferencedItem().getItemId() : ((IURIReference) reference).getURI());
		}
		return result;
	}

	@Test
	public void savedLinksResolveFromBothEndsUntilRemoved() throws Exception {
		ITeamRepository repo = Fixture.login("links", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemHandle a = WorkItemDeleteTest.create(area, "a"), b = WorkItemDeleteTest.create(area, "b");
		IWorkItemClient client = client(repo);
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		manager.connect(a, IWorkItem.FULL_PROFILE, MONITOR);
		WorkItemWorkingCopy copy = manager.getWorkingCopy(a);
		// Both references are only staged in the copy until the save below stores them.
		copy.getReferences().add(RELATED, IReferenceFactory.INSTANCE.createReferenceToItem(b));
		copy.getReferences().add(ARTIFACT, IReferenceFactory.INSTANCE.createReferenceFromURI(SPEC, "Spec"));
		assertTrue(copy.save(MONITOR).isOK());

		// Resolving from a reads the saved references: b on the related end and the spec URI on
		// the artifact end.
		IWorkItemReferences fromA = client.resolveWorkItemReferences(a, MONITOR);
		assertEquals(Arrays.asList(b.getItemId()), targets(fromA, RELATED));
		assertEquals(Arrays.asList(SPEC), targets(fromA, ARTIFACT));
		IEndPointDescriptor relatedSource = RELATED.getLinkType().getSourceEndPointDescriptor();
		// b sees a at the source end of the same link type, without having saved anything itself.
		assertEquals(Arrays.asList(a.getItemId()), targets(client.resolveWorkItemReferences(b, MONITOR), relatedSource));
		List<IWorkItem> items = new ArrayList<IWorkItem>();
		for (IWorkItemHandle handle : Arrays.asList(a, b)) {
			items.add(client.resolveWorkItem(handle, IWorkItem.SMALL_PROFILE, MONITOR));
		}
		// The batch form returns one reference set per item, in list order: index 0 is a, index 1
		// is b.
		List<IWorkItemReferences> both = client.resolveWorkItemReferences(items, MONITOR);
		assertEquals(Arrays.asList(b.getItemId()), targets(both.get(0), RELATED));
		assertEquals(Arrays.asList(a.getItemId()), targets(both.get(1), relatedSource));

		// Removes the only related reference; the artifact one stays.
		copy.getReferences().remove(copy.getReferences().getReferences(RELATED).get(0));
		assertTrue(copy.save(MONITOR).isOK());
		// After the save the link is gone from both ends, while the artifact link on a remains.
		assertEquals(0, targets(client.resolveWorkItemReferences(b, MONITOR), relatedSource).size());
		assertEquals(0, targets(client.resolveWorkItemReferences(a, MONITOR), RELATED).size());
		assertEquals(Arrays.asList(SPEC), targets(client.resolveWorkItemReferences(a, MONITOR), ARTIFACT));
		manager.disconnect(a);
	}

	@Test
	public void linkChangesReachConnectedCopiesOfTheOtherEnd() throws Exception {
		ITeamRepository repo = Fixture.login("links-events", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemHandle a = WorkItemDeleteTest.create(area, "a"), b = WorkItemDeleteTest.create(area, "b");
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		// Both items are connected in one call, so each has a working copy in this manager.
		manager.connect(Arrays.asList(a, b), IWorkItem.FULL_PROFILE, MONITOR);
		WorkItemWorkingCopy copyA = manager.getWorkingCopy(a), copyB = manager.getWorkingCopy(b);
		IEndPointDescriptor relatedSource = RELATED.getLinkType().getSourceEndPointDescriptor();
		copyA.getReferences().add(RELATED, IReferenceFactory.INSTANCE.createReferenceToItem(b));
		assertTrue(copyA.save(MONITOR).isOK());
		// copyB already shows the back link after copyA's save, without a refresh.
		assertEquals(Arrays.asList(a.getItemId()), targets(copyB.getReferences(), relatedSource));
		// Removing the link from the other end and saving b drops it from copyA too.
		copyB.getReferences().remove(copyB.getReferences().getReferences(relatedSource).get(0));
		assertTrue(copyB.save(MONITOR).isOK());
		assertEquals(0, targets(copyA.getReferences(), RELATED).size());
		// b is done; a stays connected for the server-side link below.
		manager.disconnect(b);

		// another writer links c to a through the server's service: applyLinksUpdate brings the links to c's copy
		IWorkItemHandle c = WorkItemDeleteTest.create(area, "c");
		// c is connected before the service save, so its copy holds the state without the link.
		manager.connect(c, IWorkItem.FULL_PROFILE, MONITOR);
		IWorkItem item = (IWorkItem) client(repo).fetchCurrentWorkItem(c, IWorkItem.FULL_PROFILE, MONITOR).getWorkingCopy();
		WorkItemReferences references = new WorkItemReferences(item);
		references.add(RELATED, IReferenceFactory.INSTANCE.createReferenceToItem(a));
		MultiSaveParameterDTO parameter = RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
		parameter.getSaveParameters().add(Utils.createSaveParameter(item, references, null, Collections.<String> emptySet()));
		((IWorkItemRepositoryService) ((IClientLibraryContext) repo).getServiceInterface(IWorkItemRepositoryService.class)).save(parameter);
		// The service save alone does not change c's connected copy.
		assertEquals(0, manager.getWorkingCopy(c).getReferences().getReferences(RELATED).size());
		ILinkManager links = (ILinkManager) repo.getClientLibrary(ILinkManager.class);
		// Finds every link starting from c on the server and hands the links to the manager, which
		// applies them to c's copy.
		manager.applyLinksUpdate(c, new ArrayList<ILink>(links.findLinks(IReferenceFactory.INSTANCE.createReferenceToItem(c), MONITOR).getAllLinksFromHereOn()));
		assertEquals(Arrays.asList(a.getItemId()), targets(manager.getWorkingCopy(c).getReferences(), RELATED));
		// a and c are still connected here, so each needs its disconnect.
		for (IWorkItemHandle handle : Arrays.asList(a, c)) {
			manager.disconnect(handle);
		}
	}

	@Test
	public void aSaveKeepsTheOtherLinksOfConnectedCopies() throws Exception {
		ITeamRepository repo = Fixture.login("links-keep", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		// p is the parent, c1 and c2 are its children, and r is only a related item.
		IWorkItemHandle p = WorkItemDeleteTest.create(area, "p"), c1 = WorkItemDeleteTest.create(area, "c1"), c2 = WorkItemDeleteTest.create(area, "c2");
		IWorkItemHandle r = WorkItemDeleteTest.create(area, "r");
		IWorkItemWorkingCopyManager manager = client(repo).getWorkItemWorkingCopyManager();
		manager.connect(Arrays.asList(p, c1, c2), IWorkItem.FULL_PROFILE, MONITOR);
		WorkItemWorkingCopy copyP = manager.getWorkingCopy(p), copyC1 = manager.getWorkingCopy(c1);
		// children is the parent link's source end, where p lists its children.
		IEndPointDescriptor children = PARENT.getLinkType().getSourceEndPointDescriptor();
		for (IWorkItemHandle child : Arrays.asList(c1, c2)) {
			// Each child adds its parent link and saves on its own, so p's copy gains the links
			// from other saves.
			manager.getWorkingCopy(child).getReferences().add(PARENT, IReferenceFactory.INSTANCE.createReferenceToItem(p));
			assertTrue(manager.getWorkingCopy(child).save(MONITOR).isOK());
		}
		// p's own save of a related link must keep the child links that reached its copy from the
		// children's saves.
		copyP.getReferences().add(RELATED, IReferenceFactory.INSTANCE.createReferenceToItem(r));
		assertTrue(copyP.save(MONITOR).isOK());
		// Both children are still listed, in the order c1, c2, and c1's copy still names p as
		// parent.
		assertEquals(Arrays.asList(c1.getItemId(), c2.getItemId()), targets(copyP.getReferences(), children));
		assertEquals(Arrays.asList(p.getItemId()), targets(copyC1.getReferences(), PARENT));

		// Removes the child link at index 1, the one to c2, from the parent's side.
		copyP.getReferences().remove(copyP.getReferences().getReferences(children).get(1));
		assertTrue(copyP.save(MONITOR).isOK());
		// The server now lists only c1 under p's children.
		assertEquals(Arrays.asList(c1.getItemId()), targets(client(repo).resolveWorkItemReferences(p, MONITOR), children));
		for (IWorkItemHandle handle : Arrays.asList(p, c1, c2)) {
			manager.disconnect(handle);
		}
	}
}
