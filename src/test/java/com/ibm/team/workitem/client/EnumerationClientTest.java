/*
 * Exercises the enumeration client against the seeded project area: reading its enumerations,
 * saving a new one and a changed one, deleting one, and refusing a second enumeration whose
 * identifier is already in use. Results are compared as strings built by describe, so one
 * assertion checks identifiers, literals and their order at once.
 */
package com.ibm.team.workitem.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.internal.AuditableClient;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationLiteral;

/** Persisted enumerations: resolve, save (new and changed), delete. */
public class EnumerationClientTest {

	/**
	 * Turns each enumeration into "identifier:" followed by " literalId=name" for each literal, in
	 * list order; the seeded one becomes "com.example.os: com.example.os.linux=Linux
	 * com.example.os.windows=Windows".
	 */
	private static List<String> describe(List<Enumeration> enumerations) {
		List<String> result= new ArrayList<String>();
		for (Enumeration enumeration : enumerations) {
			StringBuilder b= new StringBuilder(enumeration.getIdentifier() + ":");
			for (EnumerationLiteral literal : enumeration.getLiterals())
				b.append(' ').append(literal.getIdentifier()).append('=').append(literal.getName());
			result.add(b.toString());
		}
		return result;
	}

	@Test
	public void resolveSaveAndDelete() throws Exception {
		ITeamRepository repository= Fixture.login("enumerations", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		IEnumerationClient client= (IEnumerationClient) repository.getClientLibrary(IEnumerationClient.class);
		AuditableClient auditableClient= (AuditableClient) repository.getClientLibrary(IAuditableClient.class);
		Enumeration[] seeded= client.resolveEnumerations(area, Fixture.MONITOR);
		assertEquals(List.of("com.example.os: com.example.os.linux=Linux com.example.os.windows=Windows"), describe(List.of(seeded)));

		// A new enumeration is made from the item type and needs its project area and identifier
		// set before save.
		Enumeration browsers= (Enumeration) Enumeration.ITEM_TYPE.createItem();
		browsers.setProjectArea(area);
		browsers.setIdentifier("com.example.browser");
		browsers.setName("Browser");
		browsers.getLiterals().add(new EnumerationLiteral("com.example.browser.firefox", "Firefox"));
		client.save(browsers, Fixture.MONITOR);
		// Changes go through a working copy of the resolved item; the added literal is expected
		// after the existing ones.
		Enumeration os= (Enumeration) seeded[0].getWorkingCopy();
		os.getLiterals().add(new EnumerationLiteral("com.example.os.mac", "macOS"));
		client.save(os, Fixture.MONITOR);
		// The auditable client's resolvePersistedEnumerations must list the same data, with the
		// changed seeded enumeration first and the new one second.
		assertEquals(List.of("com.example.os: com.example.os.linux=Linux com.example.os.windows=Windows com.example.os.mac=macOS",
				"com.example.browser: com.example.browser.firefox=Firefox"), describe(auditableClient.resolvePersistedEnumerations(area, Fixture.MONITOR)));

		// Deleting through the saved working copy leaves only the browser enumeration.
		client.delete(os, Fixture.MONITOR);
		assertEquals(List.of("com.example.browser: com.example.browser.firefox=Firefox"), describe(List.of(client.resolveEnumerations(area, Fixture.MONITOR))));
	}

	@Test
	public void identifiersAreUniqueInTheProjectArea() throws Exception {
		ITeamRepository repository= Fixture.login("enumerations-unique", "alice");
		IEnumerationClient client= (IEnumerationClient) repository.getClientLibrary(IEnumerationClient.class);
		Enumeration copy= (Enumeration) Enumeration.ITEM_TYPE.createItem();
		copy.setProjectArea(Fixture.projectArea(repository));
		copy.setIdentifier("com.example.os");
		try {
			// An identifier already used in the area must make save throw TeamRepositoryException;
			// the count of one below shows nothing was stored.
			client.save(copy, Fixture.MONITOR);
			fail();
		} catch (TeamRepositoryException expected) {
		}
		assertEquals(1, client.resolveEnumerations(Fixture.projectArea(repository), Fixture.MONITOR).length);
	}
}
