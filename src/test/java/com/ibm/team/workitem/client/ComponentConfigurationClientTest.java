/*
 * Checks the component configuration client and the work item client's server settings against a
 * local repository seeded with known values. The first test loads every component with initialize
 * before reading. The second reads without initialize, then reads again after a logout and login.
 * The third reads the settings through the work item client.
 */
package com.ibm.team.workitem.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.workitem.client.internal.WorkItemClient;

/** Component configuration and server settings, from the server's data. */
public class ComponentConfigurationClientTest {

	/**
	 * Component id passed as the first argument of getConfiguration.
	 */
	private static final String WORKITEM= "com.ibm.team.workitem";

	@Test
	public void initializeFetchesEveryComponent() throws Exception {
		ITeamRepository repository= Fixture.login("configuration-initialize", "alice");
		IComponentConfigurationClient client= (IComponentConfigurationClient) repository.getClientLibrary(IComponentConfigurationClient.class);
		client.initialize(Fixture.MONITOR);
		assertEquals("true", client.getConfiguration(WORKITEM, "enableExtendedRichTextPresentation", "false").getValue());
		assertEquals("team@example.com", client.getConfiguration("com.ibm.team.repository.mail", "senderAddress", null).getValue());
		// A key absent from a known component yields the default passed as third argument, here
		// "7"; the next line shows an unknown component does the same.
		assertEquals("7", client.getConfiguration(WORKITEM, "noSuchSetting", "7").getValue());
		assertEquals("7", client.getConfiguration("no.such.component", "noSuchSetting", "7").getValue());
	}

	@Test
	public void fetchedWhenFirstNeededAndAgainAfterALogin() throws Exception {
		ITeamRepository repository= Fixture.login("configuration-login", "alice");
		IComponentConfigurationClient client= (IComponentConfigurationClient) repository.getClientLibrary(IComponentConfigurationClient.class);
		// No initialize call comes before this read, so the value has to be fetched on demand.
		assertEquals("false", client.getConfiguration(WORKITEM, "enableDeleteWorkItemWithoutRepoAdminPermissions", "unknown").getValue());
		repository.logout();
		// After logging out and in again, the same read must still return the server's value
		// rather than the default "unknown".
		repository.login(Fixture.MONITOR);
		assertEquals("false", client.getConfiguration(WORKITEM, "enableDeleteWorkItemWithoutRepoAdminPermissions", "unknown").getValue());
	}

	@Test
	public void serverSettings() throws Exception {
		WorkItemClient client= (WorkItemClient) Fixture.login("configuration-settings", "alice").getClientLibrary(IWorkItemClient.class);
		assertTrue(client.isExtendedRichTextEnabled());
		assertEquals("<formats><format name=\"code\" font=\"Courier New\" size=\"10pt\"/><format name=\"note\" color=\"#336699\"/></formats>",
				client.getExtendedRichTextStylingData());
		assertFalse(client.isDeleteWorkItemWithoutRepoAdminEnabled());
	}
}
