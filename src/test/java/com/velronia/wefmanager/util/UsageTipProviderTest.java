/*
 * Calls getUsageTip with a proxy request and a mock response. The first call has no cookie, so it
 * must set one even though it then fails on the configuration. A second call sends that cookie
 * back and must get null and set nothing.
 */
package com.velronia.wefmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.testing.MockHttpServletResponse;

import java.lang.reflect.Proxy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The usage tip of the file manager's page: shown once in twelve hours, as its cookie says. Past the cookie, the
 * tips file is read from the configuration folder, whose name is a hidden property (the stop).
 */
public class UsageTipProviderTest {

	private static HttpServletRequest requestWith(Cookie... cookies) {
		// The proxy answers getCookies with the given array, which is empty when none are passed,
		// and null for every other method.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getCookies") ? cookies : null);
	}

	@Test
	public void theTipIsShownOnceACookie() {
		MockHttpServletResponse response = new MockHttpServletResponse();
		try {
			new UsageTipProvider().getUsageTip(requestWith(), response);
		} catch (IllegalArgumentException stop) {
			// the configuration folder's hidden property
		}
		// The cookie must be added before the failing read, or this list is empty and get(0)
		// throws.
		Cookie cookie = response.getCookies().get(0);
		// 12 * 60 * 60 = 43200 seconds, the twelve hours.
		assertEquals(12 * 60 * 60, cookie.getMaxAge());
		assertTrue(cookie.isHttpOnly());

		MockHttpServletResponse again = new MockHttpServletResponse();
		assertNull(new UsageTipProvider().getUsageTip(requestWith(cookie), again));
		assertTrue(again.getCookies().isEmpty());
	}
}
