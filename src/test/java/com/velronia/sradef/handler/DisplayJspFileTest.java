/*
 * Drives DisplayJspFile with a request whose every parameter is the given page, recording either
 * the dispatched view or "error".
 */
package com.velronia.sradef.handler;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** DisplayJspFile shows the view that the request names, and only one inside the folder of the views. */
public class DisplayJspFileTest {

	private static String shown(String page) {
		StringBuilder shown = new StringBuilder();
		DisplayJspFile handler = new DisplayJspFile() {
			// Both overrides record into the builder instead of forwarding or writing a page.
			protected void dispatchToJsp(String t) { shown.append(t); }
			protected void displayError(String heading, String body) { shown.append("error"); }
		};
		handler.setRequest((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) ->
						method.getName().equals("getParameter") ? page : null));
		handler.handle();
		return shown.toString();
	}

	@Test
	public void onlyViewsInsideTheirFolderAreShown() {
		assertEquals("help", shown("help"));
		// A parent-folder step and an absolute path are both refused, even though they name the
		// same view.
		assertEquals("error", shown("../WEB-INF/help"));
		assertEquals("error", shown("/WEB-INF/help"));
	}
}
