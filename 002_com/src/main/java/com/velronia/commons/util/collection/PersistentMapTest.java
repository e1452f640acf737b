package com.velronia.commons.util.collection;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Class to test the persistent map
 */

public class PersistentMapTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testPersistence() {

		File f = new File(StringDecoder.decode(""), StringDecoder.decode(""));

		try {
			f.delete();

			PersistentMap map = new PersistentMap(f, PersistentMap.VT_INTEGER);

			map.put(StringDecoder.decode(""), 333);
			map.put(StringDecoder.decode(""), 444);
			map.put(StringDecoder.decode(""), 55555);
			map.saveToDisk(); // if we don't invoke this method, the values are not
			// written to disk

			// Creating a new map instance should be able to load the values from
			// disk into memory
			map = new PersistentMap(f, PersistentMap.VT_INTEGER);
			if (map.get(StringDecoder.decode("")) instanceof Integer == false) {
				fail(StringDecoder.decode(""));
			}

			assertEquals(((Integer) map.get(StringDecoder.decode(""))).toString(), StringDecoder.decode(""));
			assertEquals(((Integer) map.get(StringDecoder.decode(""))).toString(), StringDecoder.decode(""));
			assertEquals(((Integer) map.get(StringDecoder.decode(""))).toString(), StringDecoder.decode(""));

			// Test for null values
			map = new PersistentMap(null, PersistentMap.VT_INTEGER);
			assertNull(map.get(StringDecoder.decode("")));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
