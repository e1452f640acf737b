/*
 * Checks three return codes of OpenSslVersionChecker.checkVersion against fixed paths: 1, -1 and
 * -2. Which paths pass depends on the binaries on the machine.
 */
package com.velronia.letsencrypt;

import junit.framework.TestCase;

public class OpenSslVersionCheckerTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCheckVersion() {
		int expected;
		
		expected = 1;
		assertEquals(expected, new OpenSslVersionChecker().checkVersion(unnamed.D.k("")));
		
		// -1 comes back only on Unix, because elsewhere a missing path is still run and gives -2
		// instead.
		expected = -1;
		assertEquals(expected, new OpenSslVersionChecker().checkVersion(unnamed.D.k("")));
		
		expected = -2;
		assertEquals(expected, new OpenSslVersionChecker().checkVersion(unnamed.D.k("")));
		
	}

}
