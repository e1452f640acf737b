/*
 * Sends one request through RemoteClient3 twice under a freshly created session id, with a file
 * attached when it exists. Both trimmed responses must equal the expected text.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class ZipBuilderTest extends TestCase {

	public void testSignFiles() {
		RemoteClient3 rc = new RemoteClient3();
		List<File> files = new ArrayList<File>();
		File file = new File(unnamed.D.k(""), unnamed.D.k(""));
		// The file is attached only if it exists, so the request may also go out with an empty
		// list.
		if (file.exists())
			files.add(file);
		// Both requests below share this one session id.
		rc.sessionId = FileUtil2.createId();
		// The same request is sent twice; both must give the same answer
		String response = rc.postRequest(unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""),
				unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""),
				true, true, files);
		// Leading and trailing whitespace in the reply is trimmed before comparing.
		assertEquals(unnamed.D.k(""), response.trim());
		response = rc.postRequest(unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""),
				unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""),
				true, true, files);
		assertEquals(unnamed.D.k(""), response.trim());
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
