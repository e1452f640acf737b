/*
 * Exercises the shared LookupCache: it configures a server with port 12500 and threshold 1, then
 * expects two recipient and sender checks to pass and a third to fail.
 */
package com.velronia.mail.test;

import junit.framework.TestCase;

public class CacheTest extends TestCase {


	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCache() {
		// configure also empties both caches and resets their timestamps, so no cached result from
		// another test affects these checks.
		LookupCache.getInstance().configure(unnamed.D.k(""), 12500, 1);
		
		assertTrue(LookupCache.getInstance().check("", unnamed.D.k("")));
		assertTrue(LookupCache.getInstance().check(unnamed.D.k(""), unnamed.D.k("")));
		assertFalse(LookupCache.getInstance().check(unnamed.D.k(""), unnamed.D.k("")));
	}

}
