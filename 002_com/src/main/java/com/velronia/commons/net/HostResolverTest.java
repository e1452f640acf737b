/*
 * Runs a live header fetch through HostResolver, asserts the header text is non-empty and prints
 * it with the error code; a VelroniaException fails the test.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;

public class HostResolverTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testHostLookup() {
		HostResolver hr = new HostResolver();
		try {
			hr.fetch(unnamed.M.B(""));
			assertTrue(hr.getHeaderText().length() > 0);
			System.out.println(unnamed.M.B("") + hr.getHeaderText());
			System.out.println(unnamed.M.B("") + hr.getErrorCode());
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
