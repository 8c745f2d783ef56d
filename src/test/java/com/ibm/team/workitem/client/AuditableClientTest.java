/*
 * Tests the auditable client on resolving items by handle and location, handles the server does
 * not know, unreadable items, and newer states that a fetch from the server picks up. It also
 * covers how the client's caches follow fetches, updates, saves and stale saves, plus access
 * groups and contexts, the logged-in identity, result order with nulls kept in place, and a
 * content round trip. renameElsewhere saves through the process service directly, so the server
 * gets a newer state that the client's caches have not seen. The tests rely on that to tell a
 * cached read from a server fetch.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.junit.Test;

import com.ibm.icu.util.ULocale;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.internal.AuditableClient;
import com.ibm.team.workitem.client.internal.util.ResolvedAccessContext;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;

/** Resolving, fetching and caching items, access contexts and identity, contents. */
public class AuditableClientTest {

	/**
	 * Iterations found by name use the full profile, so they carry every property before they are
	 * copied or compared.
	 */
	static final ItemProfile<IIteration> ITERATION_FULL= ItemProfile.createFullProfile(IIteration.ITEM_TYPE);

	static AuditableClient client(ITeamRepository repo) {
		return (AuditableClient) repo.getClientLibrary(IAuditableClient.class);
	}

	/** A seeded item of the profile's type, by name (all of the type come from the server). */
	static <T extends IAuditable> T named(ITeamRepository repo, ItemProfile<T> profile, String name) throws Exception {
		// Scans every item of the profile's type and returns the first one whose name matches. If
		// none matches, an AssertionError fails the calling test with the missing name.
		for (T item : client(repo).findAuditables(profile, MONITOR)) {
			if (name.equals(name(item)))
				return item;
		}
		throw new AssertionError("no " + name);
	}

	/** Another client renames the item: its save reaches the server, not this client's caches. */
	static IIteration renameElsewhere(ITeamRepository repo, IIteration iteration, String name) throws Exception {
		IIteration copy= (IIteration) iteration.getWorkingCopy();
		copy.setName(name);
		// Gets the process service straight from the repository's client library context, which
		// bypasses AuditableClient. The first element of the save result is the newer state that
		// callers compare against.
		IProcessService service= (IProcessService) ((IClientLibraryContext) repo).getServiceInterface(IProcessService.class);
		return (IIteration) service.save(new IProcessItem[] { copy })[0];
	}

	static String name(Object item) {
		// Reads the EMF feature called "name" reflectively, so any item type that has one works. A
		// null item gives null, which keeps placeholders visible in name lists.
		return item == null ? null : (String) ((EObject) item).eGet(((EObject) item).eClass().getEStructuralFeature("name"));
	}

	static List<String> names(List<?> items) {
		// Keeps the input order, and keeps null entries as null names.
		List<String> names= new ArrayList<String>();
		for (Object item : items)
			names.add(name(item));
		return names;
	}

	@Test
	public void resolvesItemsWithTheirProfile() throws Exception {
		ITeamRepository repo= Fixture.login("ac-resolve", "alice");
		AuditableClient client= client(repo);
		IProjectArea area= Fixture.projectArea(repo);
		IDevelopmentLine main= client.resolveAuditable(area.getProjectDevelopmentLine(), ItemProfile.DEVELOPMENT_LINE_DEFAULT, MONITOR);
		assertEquals("Main Development", main.getName());
		// The default development line profile leaves currentIteration unloaded, so the property
		// is unset.
		assertFalse(main.isPropertySet("currentIteration"));
		List<IAuditableHandle> lines= Arrays.<IAuditableHandle> asList(area.getDevelopmentLines());
		assertEquals(Arrays.asList("Main Development", "Maintenance"), names(client.resolveAuditables(lines, ItemProfile.DEVELOPMENT_LINE_DEFAULT, MONITOR)));
		// resolveAuditables2 with flags 1 | 2 must return the same names in the same order.
		assertEquals(Arrays.asList("Main Development", "Maintenance"), names(client.resolveAuditables2(lines, ItemProfile.DEVELOPMENT_LINE_DEFAULT, 1 | 2, MONITOR)));
		Location location= Location.itemLocation(area.getProjectDevelopmentLine(), repo.getRepositoryURI());
		assertEquals("Main Development", client.resolveAuditableByLocation(location, ItemProfile.DEVELOPMENT_LINE_DEFAULT, MONITOR).getName());
	}

	@Test
	public void unknownItemsResolveToNullUntilTheyAppear() throws Exception {
		ITeamRepository repo= Fixture.login("ac-unknown", "alice");
		AuditableClient client= client(repo);
		IIteration sprint= named(repo, ITERATION_FULL, "Sprint 1");
		// The iteration exists only locally, so the server does not know its handle until it is
		// saved further down.
		IIteration created= (IIteration) IIteration.ITEM_TYPE.createItem();
		created.setName("Sprint 3");
		created.setDevelopmentLine(sprint.getDevelopmentLine());
		List<IAuditableHandle> handles= new ArrayList<IAuditableHandle>();
		handles.add((IAuditableHandle) created.getItemHandle());
		// Together with the unsaved item and Sprint 1, that makes 2102 handles. The result list
		// must have the same size and keep each handle's position.
		for (int i= 0; i < 2100; i++) // more than one request's worth
			handles.add((IAuditableHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.generate(), null));
		handles.add(sprint);
		List<IIteration> resolved= client.resolveAuditables(handles, ItemProfile.ITERATION_DEFAULT, MONITOR);
		assertEquals(handles.size(), resolved.size());
		// The unsaved item resolves to null at index 0, and Sprint 1 still resolves at the last
		// index, 2101.
		assertNull(resolved.get(0));
		assertEquals("Sprint 1", resolved.get(handles.size() - 1).getName());
		assertEquals(Collections.singletonList((String) null), names(client.resolveAuditablesPermissionAware(handles.subList(0, 1), ItemProfile.ITERATION_DEFAULT, MONITOR)));
		client.saveProcessItem(created, MONITOR);
		// Once saved, the same handle resolves to "Sprint 3". The earlier null result did not stop
		// the later lookup.
		assertEquals("Sprint 3", client.resolveAuditables(handles.subList(0, 1), ItemProfile.ITERATION_DEFAULT, MONITOR).get(0).getName());
	}

	@Test
	public void unreadableItemsAreDenied() throws Exception {
		ITeamRepository repo= Fixture.login("ac-denied", "bob");
		ICategory audit= named(repo, ICategory.SMALL_PROFILE, "Audit"); // bob is an auditor
		ICategory docs= named(repo, ICategory.SMALL_PROFILE, "Documentation");
		repo.logout();
		Fixture.login("ac-denied", "alice");
		// Paths 0, 1 and 2 try the permission-aware batch resolve, the single resolve and the
		// current fetch. Each must throw PermissionDeniedException, and fail() catches a call that
		// returns normally.
		for (int path= 0; path < 3; path++) {
			try {
				if (path == 0)
					client(repo).resolveAuditablesPermissionAware(Arrays.asList(docs, audit), ICategory.SMALL_PROFILE, MONITOR);
				else if (path == 1)
					client(repo).resolveAuditable(audit, ICategory.SMALL_PROFILE, MONITOR);
				else
					client(repo).fetchCurrentAuditable(audit, ICategory.SMALL_PROFILE, MONITOR);
				fail();
			} catch (PermissionDeniedException e) {
				// alice is no auditor
			}
		}
		// Listing all categories leaves out the unreadable Audit category instead of throwing.
		assertEquals(Arrays.asList("Core", "UI", "Documentation"), names(client(repo).findAuditables(ICategory.SMALL_PROFILE, MONITOR)));
	}

	@Test
	public void fetchCurrentGivesTheNewerState() throws Exception {
		ITeamRepository repo= Fixture.login("ac-fetch", "alice");
		AuditableClient client= client(repo);
		IIteration sprint1= named(repo, ITERATION_FULL, "Sprint 1");
		IIteration sprint2= named(repo, ITERATION_FULL, "Sprint 2");
		IIteration renamed= renameElsewhere(repo, sprint1, "Sprint One");
		renameElsewhere(repo, sprint2, "Sprint Two");
		// resolveAuditable still answers with the cached old name. fetchCurrentAuditable asks the
		// server and gets the renamed state, which then replaces the cache entry.
		assertEquals("Sprint 1", client.resolveAuditable(sprint1, ItemProfile.ITERATION_DEFAULT, MONITOR).getName());
		assertEquals("Sprint One", client.fetchCurrentAuditable(sprint1, ItemProfile.ITERATION_DEFAULT, MONITOR).getName());
		assertTrue(client.findCachedAuditable(sprint1, ItemProfile.ITERATION_DEFAULT).sameStateId(renamed));
		// A second fetch with nothing newer on the server still gives the renamed state.
		assertEquals("Sprint One", client.fetchCurrentAuditable(sprint1, ItemProfile.ITERATION_DEFAULT, MONITOR).getName()); // nothing newer
		assertEquals(Arrays.asList("Sprint Two"), names(client.fetchCurrentAuditables(Arrays.asList(sprint2), ItemProfile.ITERATION_DEFAULT, MONITOR)));
		// Both cache entries now hold the newer names, one from each kind of fetch.
		assertEquals(Arrays.asList("Sprint One", "Sprint Two"), names(client.findCachedAuditables(Arrays.asList(sprint1, sprint2), ItemProfile.ITERATION_DEFAULT)));
	}

	@Test
	public void cachesFollowWhatWasFetchedAndChanged() throws Exception {
		ITeamRepository repo= Fixture.login("ac-cache", "alice");
		AuditableClient client= client(repo);
		// Nothing is cached before the first lookup. The full scan in named() then caches the four
		// iterations the test expects.
		assertTrue(client.findAllCachedAuditables(ItemProfile.ITERATION_DEFAULT).isEmpty());
		IIteration sprint= named(repo, ITERATION_FULL, "Sprint 1");
		assertEquals(4, client.findAllCachedAuditables(ItemProfile.ITERATION_DEFAULT).size());
		IIteration renamed= renameElsewhere(repo, sprint, "Sprint One");
		assertEquals("Sprint 1", client.findCachedAuditable(sprint, ItemProfile.ITERATION_DEFAULT).getName());
		// update pushes the given state into the cache, so the cached name changes without any
		// fetch.
		client.update(Collections.singletonList(renamed), MONITOR);
		assertEquals("Sprint One", client.findCachedAuditable(sprint, ItemProfile.ITERATION_DEFAULT).getName());

		List<ITeamArea> teams= client.findAuditables(ItemProfile.TEAM_AREA_DEFAULT, MONITOR);
		// The items in the cache must match the items the server lists. They are compared as sets,
		// so order does not matter.
		assertEquals(new HashSet<ITeamArea>(teams), new HashSet<ITeamArea>(client.findAuditablesFromCache(ItemProfile.TEAM_AREA_DEFAULT)));
		ITeamArea team= (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
		team.setName("Docs Team");
		team.setProjectArea(Fixture.projectArea(repo));
		client.saveProcessItem(team, MONITOR);
		// The team area saved through the client appears in the next listing alongside the two
		// existing ones.
		assertEquals(new HashSet<String>(Arrays.asList("Core Team", "UI Team", "Docs Team")), new HashSet<String>(names(client.findAuditables(ItemProfile.TEAM_AREA_DEFAULT, MONITOR))));
	}

	@Test
	public void staleSaveRefreshesTheCache() throws Exception {
		ITeamRepository repo= Fixture.login("ac-stale", "alice");
		AuditableClient client= client(repo);
		IIteration sprint= named(repo, ITERATION_FULL, "Sprint 1");
		IIteration renamed= renameElsewhere(repo, sprint, "Sprint One");
		// The copy is based on the state from before the rename, so the server rejects its save as
		// stale.
		IIteration copy= (IIteration) sprint.getWorkingCopy();
		copy.setName("First Sprint");
		try {
			client.saveProcessItem(copy, MONITOR);
			fail();
		} catch (StaleDataException e) {
			// After the stale save the cache holds the server's renamed state.
			assertTrue(client.findCachedAuditable(sprint, ITERATION_FULL).sameStateId(renamed));
		}
	}

	@Test
	public void accessContextsAndIdentity() throws Exception {
		ITeamRepository repo= Fixture.login("ac-access", "alice");
		AuditableClient client= client(repo);
		// The pattern "aud*" with a limit of 10 matches one group, and "x*" matches none.
		IAccessGroup[] groups= client.getAccessGroups("aud*", 10, MONITOR);
		assertEquals(1, groups.length);
		assertEquals(0, client.getAccessGroups("x*", 10, MONITOR).length);
		assertEquals("Auditors", client.getAccessGroupForGroupContextId(groups[0].getGroupContextId(), MONITOR).getName());
		UUID unknown= UUID.generate();
		assertEquals("Public", ResolvedAccessContext.resolveContext(client, IContext.PUBLIC, MONITOR).getLabel());
		assertEquals("Example Project", ResolvedAccessContext.resolveContext(client, Fixture.projectArea(repo).getItemId(), MONITOR).getLabel());
		assertTrue(ResolvedAccessContext.resolveContext(client, groups[0].getGroupContextId(), MONITOR).isAccessGroup());
		assertEquals("Auditors", ResolvedAccessContext.resolveContext(client, groups[0].getGroupContextId(), MONITOR).getLabel());
		// A context id that matches nothing gets a label made from that id, for example "Unknown
		// access context (<id>)".
		assertEquals("Unknown access context (" + unknown + ")", ResolvedAccessContext.resolveContext(client, unknown, MONITOR).getLabel());

		assertTrue(client.getUser().sameItemId(repo.loggedInContributor()));
		assertEquals(repo.getRepositoryURI(), client.getRepositoryURI());
		assertTrue(client.getPublicRepositoryURI().endsWith("/"));
		assertEquals(Collections.singletonList(ULocale.getDefault()), client.getUserLocales());
		// getPeer returns the same instance the repository hands out as its work item client
		// library.
		assertSame(repo.getClientLibrary(IWorkItemClient.class), client.getPeer(IWorkItemCommon.class));
	}

	@Test
	public void limitsMissesAndDeletedResultsKeepTheirPlace() throws Exception {
		ITeamRepository repo= Fixture.login("ac-places", "alice");
		AuditableClient client= client(repo);
		assertEquals(2, client.getAccessGroups("*", 2, MONITOR).length);
		// A limit of 2 cuts the list of four groups to two, and a limit of 0 returns all four.
		assertEquals(4, client.getAccessGroups("*", 0, MONITOR).length);
		IIteration sprint1= named(repo, ITERATION_FULL, "Sprint 1"), sprint2= named(repo, ITERATION_FULL, "Sprint 2");
		IAuditableHandle unknown= (IAuditableHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		// The unknown handle keeps its middle slot as null between the two cached sprints.
		assertEquals(Arrays.asList("Sprint 1", null, "Sprint 2"), names(client.findCachedAuditables(Arrays.asList(sprint1, unknown, sprint2), ItemProfile.ITERATION_DEFAULT)));

		IProjectArea area= Fixture.projectArea(repo);
		List<IWorkItemHandle> results= Arrays.asList(WorkItemDeleteTest.create(area, "a"), WorkItemDeleteTest.create(area, "gone"), WorkItemDeleteTest.create(area, "b"));
		assertTrue(((IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class)).deleteWorkItem(results.get(1), MONITOR).isOK());
		// The deleted work item resolves to null at index 1, and the other two keep their
		// positions.
		List<IWorkItem> resolved= ((IQueryClient) repo.getClientLibrary(IQueryClient.class)).resolveAuditables(results, IWorkItem.SMALL_PROFILE, MONITOR);
		assertEquals(3, resolved.size());
		assertNull(resolved.get(1));
		assertEquals("b", resolved.get(2).getHTMLSummary().getPlainText());
	}

	@Test
	public void storesAndRetrievesContent() throws Exception {
		ITeamRepository repo= Fixture.login("ac-content", "alice");
		// The text has 9 characters, but "ö" and "ß" take two bytes each in UTF-8, so 11 bytes are
		// stored. The length passed is the byte count, and the bytes read back must match exactly.
		byte[] bytes= "Größe: 42".getBytes("UTF-8");
		IContent content= client(repo).storeContent("text/plain", "UTF-8", new ByteArrayInputStream(bytes), bytes.length, MONITOR);
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		client(repo).retrieveContent(content, out, MONITOR);
		assertArrayEquals(bytes, out.toByteArray());
	}
}
