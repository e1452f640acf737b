/*
 * Calls UploadSession's list and upload commands with inputs that fail at once, and checks the
 * exit code each returns.
 */
package com.velronia.wefmanager.upload;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * The command-line transfer through UploadSession: a harmless mistake gives its exit code before any request
 * (a request itself stops at HttpClient's hidden proxy property).
 */
public class UploadSessionTest {

	@Test
	public void badServerUrlAndMissingFileGiveTheirExitCodes() {
		UploadSession session = new UploadSession();
		// A server address that does not parse as a URL gives exit code 3.
		assertEquals(3, session.listEntries("no url", "user", "secret", null));
		// A local file that does not exist gives exit code 1.
		assertEquals(1, session.upload("/", new File("target/no-such-file.txt").getAbsolutePath(), false));
	}
}
