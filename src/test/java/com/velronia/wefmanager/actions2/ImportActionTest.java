/*
 * Runs ImportAction.handle against a proxy request whose parameters are all empty. It records the
 * request attributes and the page passed to dispatchToJsp.
 */
package com.velronia.wefmanager.actions2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The import action (routed as importaction): asked to import a file that is not there, it imports nothing, tells
 * the file's full path and shows the status page.
 */
public class ImportActionTest {

	@Test
	public void missingFileIsReportedAndTheStatusPageShown() {
		Map<String, Object> attributes = new HashMap<>();
		// Every getParameter returns an empty string and every setAttribute lands in the map.
		// Other methods return null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if (method.getName().equals("getParameter"))
						return "";
					if (method.getName().equals("setAttribute"))
						attributes.put((String) args[0], args[1]);
					return null;
				});
		String[] shown = new String[1];
		ImportAction action = new ImportAction() {
			// Overriding dispatchToJsp captures the page name and skips any real forward.
			protected void dispatchToJsp(String page) { shown[0] = page; }
		};
		action.setRequest(request);

		action.handle();

		// new File("") resolves to the working directory, so this is the full path of the file
		// named by the empty parameter.
		assertEquals(new File("").getAbsolutePath(), attributes.get(""));
		assertEquals("", shown[0]);
	}
}
