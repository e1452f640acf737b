/*
 * Runs PingAction.handle with a stub request and captures the XML it would send. It checks the
 * reply with stats shown and with the hide.watchdog.stats property set.
 */
package com.velronia.wefmanager.actions;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import com.velronia.sradef.util.ShutdownManager;

/**
 * The watchdog's ping (PingAction) is answered in the form of the service's own answers: success, with the time the
 * server started, unless the stats are hidden.
 */
public class PingActionTest {

	/**
	 * The one-element array lets the anonymous subclass store the XML that handle passes to
	 * displayXML, which this override keeps instead of writing.
	 */
	private static String ping() {
		final String[] answer = new String[1];
		PingAction action = new PingAction() {
			protected void displayXML(String xml) { answer[0] = xml; }
		};
		// The proxy answers null to every request method, so the action sees no parameters,
		// headers or session.
		action.setRequest((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null));
		action.handle();
		return answer[0];
	}

	@After
	public void showStats() {
		// Clears the system property after each test, since it is JVM-wide and would otherwise
		// hide the stats in later tests.
		System.clearProperty("hide.watchdog.stats");
	}

	@Test
	public void pingAnswersTheStartTimeUnlessStatsAreHidden() {
		// The start time comes from the shared ShutdownManager instance, the same value the action
		// is expected to put in the payload.
		long started = ShutdownManager.getInstance().getStartTime();
		assertEquals("<response><status>1</status><payload>" + started + "</payload></response>", ping());
		// Even an empty value is enough to hide the stats, which leaves an empty payload.
		System.setProperty("hide.watchdog.stats", "");
		assertEquals("<response><status>1</status><payload></payload></response>", ping());
	}
}
