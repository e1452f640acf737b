/*
 * Checks that recording the same key again and again in the shared NameBlocklist singleton at the
 * default block level returns a count that rises by one on each call. It also checks that the key
 * is not reported as listed after any of eleven recordings. The singleton keeps its counts for the
 * life of the JVM, so the test only holds if nothing else has recorded this key first.
 */
package com.velronia.commons.util;

import com.velronia.sradef.servlet.flow.BlockLevel;
import com.velronia.util.NameBlocklist;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class AttackLimiterTest extends TestCase {

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * This basically runs a test to ensure that the number of attempts continue to go up
	 */
	public void testAttemptCounting() {
		// The key is fixed, so every call below updates one counter, and the first assertion
		// expecting 1 requires that counter to be unseen.
		String IP = StringDecoder.decode("");

		int attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(1, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(2, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(3, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(4, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(5, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(6, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(7, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(8, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(9, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(10, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));

		// Even after eleven recordings isListed must stay false, so any change that lists a key at
		// the default level within eleven attempts breaks this test.
		attempts = NameBlocklist.getInstance().record(IP, BlockLevel.DEFAULT);
		assertEquals(11, attempts);
		assertEquals(false, NameBlocklist.getInstance().isListed(IP));
	}
}
