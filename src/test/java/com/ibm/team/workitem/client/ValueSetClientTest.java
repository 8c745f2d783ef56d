/*
 * Tests value sets for a work item attribute. The first test reads the tag values that the process
 * configuration gives, narrowed by a filter. The second runs a local HTTP server whose one context
 * filters a fixed list of systems and answers XML. It then checks the values and the log that the
 * HTTP filtered provider returns for a configuration the caller builds.
 */
package com.ibm.team.workitem.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.workitem.common.internal.attributeValueProviders.Configuration;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.sun.net.httpserver.HttpServer;

/** Value sets: the process configuration's provider for an attribute, and the HTTP filtered provider a caller configures. */
public class ValueSetClientTest {

	/**
	 * Creates an unsaved defect through a new connection in the client's working copy manager and
	 * returns the working copy's item; the item is left connected.
	 */
	private static IWorkItem newDefect(ITeamRepository repository, IProjectArea area) throws Exception {
		IWorkItemClient client= (IWorkItemClient) repository.getClientLibrary(IWorkItemClient.class);
		IWorkItemHandle handle= client.getWorkItemWorkingCopyManager().connectNew(client.findWorkItemType(area, "defect", Fixture.MONITOR), Fixture.MONITOR);
		return client.getWorkItemWorkingCopyManager().getWorkingCopy(handle).getWorkItem();
	}

	@Test
	public void valuesForTheItemAndFilter() throws Exception {
		ITeamRepository repository= Fixture.login("valueset", "alice");
		IProjectArea area= Fixture.projectArea(repository);
		IValueSetClient client= (IValueSetClient) repository.getClientLibrary(IValueSetClient.class);
		IWorkItem defect= newDefect(repository, area);
		// A null filter gives all three tags, in this order.
		assertEquals(List.of("regression", "performance", "crash"), client.getValueSet(defect, area, IWorkItem.TAGS_PROPERTY, null, Fixture.MONITOR).getValues());
		// The filter S keeps regression and crash and drops performance, so the expected result
		// shows matching that ignores case.
		assertEquals(List.of("regression", "crash"), client.getValueSet(defect, area, IWorkItem.TAGS_PROPERTY, "S", Fixture.MONITOR).getValues());
		// A filter no tag matches gives an empty list, not null.
		assertEquals(List.of(), client.getValueSet(defect, area, IWorkItem.TAGS_PROPERTY, "cleanup", Fixture.MONITOR).getValues());
	}

	@Test
	public void httpFilteredProvider() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; a backlog of 0 means
		// the default.
		HttpServer http= HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/os", exchange -> {
			// Takes everything after q= as the filter, so the query must start with q= and carry
			// only that parameter.
			String filter= exchange.getRequestURI().getQuery().substring("q=".length());
			StringBuilder xml= new StringBuilder("<values>");
			for (String os : List.of("Linux", "Windows", "macOS")) {
				// Only the system name is lowered, so the filter is expected in lower case; for in
				// this keeps Linux and Windows, not macOS.
				if (os.toLowerCase().contains(filter))
					xml.append("<value>").append(os).append("</value>");
			}
			byte[] body= xml.append("</values>").toString().getBytes(StandardCharsets.UTF_8);
			// Passing the body length sends a fixed Content-Length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			ITeamRepository repository= Fixture.login("valueset-http", "alice");
			IProjectArea area= Fixture.projectArea(repository);
			IValueSetClient client= (IValueSetClient) repository.getClientLibrary(IValueSetClient.class);
			String root= "http://localhost:" + http.getAddress().getPort();
			// The provider replaces ${filter} with the filter text, as the logged request shows,
			// and takes each value element under values.
			Configuration configuration= new Configuration("valueSetProvider").put("url", root + "/os?q=${filter}").put("xpath", "/values/value");
			ValueProviderTestResult result= client.testHttpFilteredValueSetProvider(newDefect(repository, area), area, "in", configuration, Fixture.MONITOR);
			assertEquals(List.of("Linux", "Windows"), result.getValueSet().getValues());
			// The log has one line each for the request, the status and the count of values, each
			// ending in a newline.
			assertEquals("GET " + root + "/os?q=in\nHTTP 200\n2 values\n", result.getLog());

			configuration.put("url", root + "/unknown?q=${filter}");
			// A path with no context gets a 404 from the server; the provider then yields no
			// values, and a null work item is accepted.
			result= client.testHttpFilteredValueSetProvider(null, area, "in", configuration, Fixture.MONITOR);
			assertEquals(List.of(), result.getValueSet().getValues());
			assertTrue(result.getLog(), result.getLog().contains("HTTP 404"));
		} finally {
			// Stops at once in finally, so the port is freed even when an assertion fails.
			http.stop(0);
		}
	}
}
