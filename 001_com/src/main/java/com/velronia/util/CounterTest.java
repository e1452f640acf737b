/*
 * Checks that the NameBlocklist singleton counts repeated record calls for one key at
 * BlockLevel.DEFAULT, and that isListed stays false throughout. record returns the running count,
 * so the eleven calls must yield 1 through 11 in order.
 */
package com.velronia.util;

import com.velronia.sradef.servlet.flow.BlockLevel;

import junit.framework.TestCase;

import strings.StringDecoder;

public class CounterTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCounter() {
		// The first assertion expects a count of 1, so the shared instance must hold no earlier
		// record of this key. Running this test twice in one JVM, or after another test that
		// records the same key, makes it fail.
		String key = StringDecoder.decode("");
		assertEquals(1, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));
		
		assertEquals(2, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));

		assertEquals(3, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));

		assertEquals(4, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));

		assertEquals(5, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));
		
		assertEquals(6, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));
		
		assertEquals(7, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));

		assertEquals(8, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));

		assertEquals(9, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));
		
		assertEquals(10, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));
		
		// After the eleventh record the key is still expected to be unlisted, so if listing
		// depends on this count, it must need more than 11 records at this level.
		assertEquals(11, NameBlocklist.getInstance().record(key, BlockLevel.DEFAULT));
		assertFalse(NameBlocklist.getInstance().isListed(key));
	}
	


}
