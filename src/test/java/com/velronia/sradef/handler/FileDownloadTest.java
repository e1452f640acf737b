/*
 * Drives FileDownload with a request whose every parameter is the given name. It records the
 * served path or "error" in place of sending anything.
 */
package com.velronia.sradef.handler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FileDownload serves a file of the program's folder by its name, and no file outside it. */
public class FileDownloadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String served(String name) {
		StringBuilder served = new StringBuilder();
		FileDownload handler = new FileDownload() {
			// Recording the path and returning true keeps the handler on its success path without
			// reading the file.
			protected boolean serveFile(File file, boolean asAttachment) { served.append(file.getPath()); return true; }
			protected void displayError(String heading, String body) { served.append("error"); }
		};
		handler.setRequest((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) ->
						method.getName().equals("getParameter") ? name : null));
		handler.handle();
		return served.toString();
	}

	@Test
	public void onlyFilesOfTheProgramFolderAreServed() throws Exception {
		// A plain name inside the program's folder is served under that same relative path.
		assertEquals("README.md", served("README.md"));
		// A name that steps up out of the folder is refused.
		assertEquals("error", served("../README.md"));
		// An absolute path to a file outside the folder is refused even though the file exists.
		assertEquals("error", served(tmp.newFile("outside.txt").getPath()));
	}
}
