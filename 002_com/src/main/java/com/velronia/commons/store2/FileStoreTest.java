/*
 * Checks that a PersistentSetMap keeps its values across a save and a fresh instance: testStore
 * deletes the storage file, adds three values with add2, saves, then builds a second store and
 * expects one key holding all three values.
 */
package com.velronia.commons.store2;

import com.velronia.commons.exception.InvalidInputException;

import java.io.File;

import junit.framework.TestCase;

public class FileStoreTest extends TestCase {

	private PersistentSetMap createStore() {
		// Pins the storage file and separator so both instances in testStore use the same file.
		PersistentSetMap store = new PersistentSetMap() {

			@Override
			protected File getStorageFile() {
				return storeFile();
			}

			@Override
			protected String getSeparator() {
				return "";
			}
		};
		return store;
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	private File storeFile() {
		return new File(unnamed.M.B(""), unnamed.M.B(""));
	}

	public void testStore() {
		File file = storeFile();
		// Removes data left by earlier runs so the size assertions count only this run's adds.
		file.delete();
		
		String three = unnamed.M.B("");
		PersistentSetMap store = createStore();
		try {
			store.add2(unnamed.M.B(""), unnamed.M.B(""));
			store.add2(unnamed.M.B(""), unnamed.M.B(""));
			store.add2(unnamed.M.B(""), three);
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}

		store.save();
		
		store = createStore();
		assertEquals(1, store.size());
		assertEquals(3, store.get(unnamed.M.B("")).size());
		assertTrue(store.get(unnamed.M.B("")).contains(three));
	}
	

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
