/*
 * Checks that a FileMultiMap saved to a file can be reloaded by a fresh instance. It uses an
 * anonymous subclass that fixes the file and the separator.
 */
package com.velronia.storage;

import com.velronia.core.store.StoreException;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class StoreTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testPersistence (){
		// Deleting the file first keeps earlier runs from adding keys or values to the reload.
		storeFile().delete ();
		String value04 = StringDecoder.decode("");
		FileMultiMap store01 = createStore ();
		try {
			
			// An existing one is not really overwritten. 
			store01.put (StringDecoder.decode(""), StringDecoder.decode(""));
			store01.put (StringDecoder.decode(""), StringDecoder.decode(""));
			store01.put (StringDecoder.decode(""), value04);
		}catch (StoreException exp) {
			fail (exp.getMessage());
		}
		store01.save();
		
		// The second instance points at the same file, and the asserts expect it to hold the one
		// key and three values that save wrote.
		FileMultiMap store02 = createStore ();
		// Ensure only 1 key is in the store
		assertEquals (1, store02.getKeyCount());
		
		assertEquals (3, store02.getValues (StringDecoder.decode("")).size());
		assertTrue (store02.getValues (StringDecoder.decode("")).contains(value04));
	}
	
	private FileMultiMap createStore () {
		return new FileMultiMap (){
			@Override
			protected String getSeparator() {
				return StringDecoder.decode("");
			}
			@Override
			protected File getFile () {
				return storeFile ();
			}
		};
	}

	private File storeFile() {
		return new File (StringDecoder.decode(""),StringDecoder.decode(""));
	}
}
