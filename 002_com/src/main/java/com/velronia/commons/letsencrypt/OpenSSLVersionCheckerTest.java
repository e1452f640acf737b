/*
 * Runs OpenSSLVersionChecker.checkVersion on three executable paths and expects 1, -1 and -2,
 * which that method returns for a version-1 build, a missing file on a zero-check OS, and a
 * non-zero exit code.
 */
package com.velronia.commons.letsencrypt;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class OpenSSLVersionCheckerTest extends TestCase {
	/*
	 * (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * The results depend on which executables exist on the machine running the test.
	 */
	public void testCheckVersion() {
		assertEquals(1, new OpenSSLVersionChecker().checkVersion( StringDecoder.decode("") ) ) ;
		assertEquals( -1, new OpenSSLVersionChecker().checkVersion( StringDecoder.decode("") ) );
		assertEquals( -2, new OpenSSLVersionChecker().checkVersion( StringDecoder.decode("") ) );
	}
	
	
}
