/*
 * Feeds LetsEncryptHandler.verifyInput requests with chosen parameters and checks which page it
 * picks and whether it records an error.
 */
package com.velronia.sradef.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velronia.sradef.util.PatchInfo;

/**
 * The Let's Encrypt form (LetsEncryptHandler): without a challenge type, or with the "other" challenge and no
 * web folder, a missing one or a file, the form is shown again, with an error for each wrong entry.
 */
public class LetsEncryptHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The arguments come in pairs: name, value, name, value.
	 */
	private static PatchInfo verify(String... nameValues) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		// The proxy answers getParameter from the map and returns null from every other request
		// method, so only the parameters reach verifyInput.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) ->
						method.getName().equals("getParameter") ? params.get(args[0]) : null);
		// The overrides give the handler's mail sending and path lookups answers that do nothing.
		return new LetsEncryptHandler(request) {
			protected int sendEmail(String to, String subject, String body) { return 0; }
			protected String getProductName() { return null; }
			protected String getPfxFilePath() { return null; }
			protected String getPfxFilePathTemp() { return null; }
		}.verifyInput();
	}

	@Test
	public void wrongEntriesShowTheFormAgain() throws Exception {
		PatchInfo first = verify("hostName", "www.example.test");
		// The description names the page to show. With no challenge type, the form comes back and
		// getName stays null.
		assertEquals("LetsEncryptIntro.jsp", first.getDescription());
		assertNull(first.getName());

		String file = tmp.newFile("not-a-folder").getPath();
		String missing = new File(tmp.getRoot(), "missing").getPath();
		// A null, an empty string, a path that does not exist and a plain file each count as a
		// wrong web folder.
		for (String webFolder : new String[] { null, "", missing, file }) {
			PatchInfo wrong = verify("hostName", "www.example.test", "challengeType", "other", "", webFolder);
			// The web folder doubles as the assertion message, so a failure names the case that
			// failed.
			assertEquals(webFolder, "LetsEncryptIntro.jsp", wrong.getDescription());
			assertNotNull(webFolder, wrong.getName());
		}
	}
}
