/*
 * Saves three Integer values through FileBackedMap, reloads them into a fresh instance with
 * TYPE_INTEGER and compares their string forms, then checks that a map built with a null file
 * starts empty.
 */
package com.velronia.cache2;

import java.io.File;

import junit.framework.TestCase;
import unnamed.Strings;

/**
 * Test for the FileBackedMap
 */
public class FileBackedMapTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testPersistence() {
		File f = new File(Strings.resolve(""), Strings.resolve(""));
		FileBackedMap fbm = null;
		try
		{
			// Deleting first keeps an earlier file's lines out of the load.
			f.delete();
			
			fbm = new FileBackedMap(f, FileBackedMap.TYPE_INTEGER);
			fbm.put( Strings.resolve(""), Integer.valueOf(333));
			fbm.put(Strings.resolve(""), 444);
			fbm.put(Strings.resolve(""), 55555);
			fbm.save();
			// trying a fresh object
			fbm = new FileBackedMap(f, FileBackedMap.TYPE_INTEGER);
			// TYPE_INTEGER must make load parse values into Integer rather than leave them as
			// strings.
			if(! (fbm.get(Strings.resolve("")) instanceof Integer))
				fail(Strings.resolve(""));

			assertEquals(((Integer) fbm.get(Strings.resolve(""))).toString(), Strings.resolve(""));
			assertEquals(((Integer) fbm.get(Strings.resolve(""))).toString(), Strings.resolve(""));
			assertEquals(((Integer) fbm.get(Strings.resolve(""))).toString(), Strings.resolve(""));

			// With a null file the constructor returns at once, so the map holds nothing.
			fbm = new FileBackedMap(null, FileBackedMap.TYPE_INTEGER);
            assertNull(fbm.get(Strings.resolve("")));
						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
