/*
 * Checks the change history that the work item client builds from the saved states of a work item.
 * One defect is created, saved with a new summary, then resolved while a related link to a second
 * item is added. The test then reads the full history, the history with link entries, and the
 * history from a given state onward.
 */
package com.ibm.team.workitem.client;

import static com.ibm.team.workitem.client.Fixture.MONITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.internal.WorkItemClient;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

public class HistoryTest {

	/**
	 * Casts to the internal client, which carries the history methods used below.
	 */
	private static WorkItemClient client(ITeamRepository repo) {
		return (WorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
	}

	@Test
	public void historyListsTheSavedStatesWithTheirChanges() throws Exception {
		ITeamRepository repo = Fixture.login("history", "alice");
		IProjectArea area = Fixture.projectArea(repo);
		IWorkItemHandle handle = WorkItemDeleteTest.create(area, "First"), other = WorkItemDeleteTest.create(area, "Other");
		WorkItemClient client = client(repo);
		IWorkItemWorkingCopyManager manager = client.getWorkItemWorkingCopyManager();
		manager.connect(handle, IWorkItem.FULL_PROFILE, MONITOR);
		WorkItemWorkingCopy copy = manager.getWorkingCopy(handle);
		copy.getWorkItem().setHTMLSummary(XMLString.createFromPlainText("Second"));
		assertTrue(copy.save(MONITOR).isOK());
		// State id after the summary change; the partial history read later starts here.
		UUID second = copy.getWorkItem().getStateId();
		copy.setWorkflowAction("defect.action.resolve");
		copy.getReferences().add(ILinkTypeRegistry.INSTANCE.getLinkType(WorkItemLinkTypes.RELATED_WORK_ITEM).getTargetEndPointDescriptor(),
				IReferenceFactory.INSTANCE.createReferenceToItem(other));
		assertTrue(copy.save(MONITOR).isOK());
		// Releases the working copy taken by connect once both saves are done.
		manager.disconnect(handle);

		List<ChangeLogDTO> history = client.computeWorkItemHistory(handle, MONITOR);
		// Three entries: creation, the summary change and the resolve; the link is not listed
		// unless asked for.
		assertEquals(3, history.size());
		assertTrue(history.get(0).getHtmlContent().startsWith("<b>Alice</b> "));
		assertTrue(history.get(0).getHtmlContent().contains("Created"));
		assertTrue(history.get(1).getHtmlContent().contains("<li>Summary: First &rarr; Second</li>"));
		// Dates in an entry must be rendered, not left as "{date:" placeholders.
		assertFalse(history.get(1).getHtmlContent().contains("{date:"));
		String resolved = history.get(2).getHtmlContent();
		assertTrue(resolved.contains("<li>Status: defect.state.new &rarr; defect.state.resolved</li>"));
		assertTrue(resolved.contains("<li>Resolved By: None &rarr; Alice</li>"));
		assertFalse(resolved.contains("Summary"));

		// With links included, a fourth entry records the link and ends with the link type and ":
		// 2", the target's id; the other item's history shows the same link from its side, ending
		// with ": 1".
		List<ChangeLogDTO> withLinks = client.computeWorkItemHistory(handle, true, MONITOR);
		assertEquals(4, withLinks.size());
		assertTrue(withLinks.get(3).getHtmlContent().endsWith("Added link " + WorkItemLinkTypes.RELATED_WORK_ITEM + ": 2"));
		assertTrue(client.computeWorkItemHistory(other, true, MONITOR).get(1).getHtmlContent().endsWith(": 1"));

		// Starting at the second state gives two entries, and the last one is identical to the
		// resolve entry of the full history.
		List<ChangeLogDTO> partial = client.computePartialWorkItemHistory(handle, second, MONITOR);
		assertEquals(2, partial.size());
		assertEquals(history.get(2).getHtmlContent(), partial.get(1).getHtmlContent());
		try {
			// A state id that never existed must raise ItemNotFoundException.
			client.computePartialWorkItemHistory(handle, UUID.generate(), MONITOR);
			fail("unknown state");
		} catch (ItemNotFoundException expected) {
		}
		assertTrue(client.isAutoLinkArchivingEnabled());
	}
}
