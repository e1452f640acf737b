/*
 * Logs three events for two sessions in the shared ActivityLog. It checks that each session has
 * one entry holding its latest event, and that the most recently active session comes first.
 */
package com.velronia.wefmanager.util;

import static org.junit.Assert.assertEquals;

import com.velronia.wefmanager.bean.ActivityHolder;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** The activity list that ShowActivity shows: one entry a session, holding its latest event, the latest first. */
public class ActivityLogTest {

	/**
	 * Builds proxies in which the session answers only getId and the request answers only
	 * getSession. Every other method returns null.
	 */
	private static HttpServletRequest requestOfSession(String id) {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> method.getName().equals("getId") ? id : null);
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getSession") ? session : null);
	}

	@Test
	public void aSessionKeepsOneEntryWithItsLatestEvent() throws Exception {
		ActivityLog log = ActivityLog.getInstance();
		log.logActivity(requestOfSession("s1"), "10.0.0.1", "ann", "login", "");
		// The 2 ms pauses keep the three events from sharing a timestamp, so the expected order is
		// fixed.
		Thread.sleep(2);
		log.logActivity(requestOfSession("s2"), "10.0.0.2", "bob", "login", "");
		Thread.sleep(2);
		log.logActivity(requestOfSession("s1"), "10.0.0.1", "ann", "upload", "a.txt");

		// s1 logged again after s2, so its single entry moves to the front and holds the upload
		// event.
		ActivityHolder latest = log.getActivities().get(0);
		assertEquals("s1", latest.getSessionId());
		assertEquals("upload", latest.getEvent());
		assertEquals(1, log.getActivities().stream().filter(a -> a.getSessionId().equals("s1")).count());
		// s2 keeps second place because its only event lies between s1's two events.
		assertEquals("s2", log.getActivities().get(1).getSessionId());
	}
}
