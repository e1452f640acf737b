/*
 * Checks that a map saved to a file by MapStore.save can be read back by MapStore.load into a new
 * map with the same entries.
 */
package com.velronia.common.config;

import static unnamed.StringCoder.decode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class MapFileTest extends TestCase 
{
	@Override
	protected void tearDown() throws Exception 
	{
		super.tearDown();
	}
	@Override
	protected void setUp() throws Exception 
	{
		super.setUp();
	}
	public void testWriteAndReadMap()
	{
		Map<String, String> mapIn = new HashMap<String, String>();
		mapIn.put(decode(""), "");
		mapIn.put(decode(""), decode(""));
		mapIn.put(decode(""), decode(""));
		File dest = new File( decode(""), decode("") );
		// Any leftover file is removed first, so the exists assertion shows that save created it.
		dest.delete();
		new MapStore().save(dest, mapIn);
		assertTrue(dest.exists() );
		Map<String, String> mapOut = new HashMap<String, String>();
		new MapStore().load(dest, mapOut);
		// Three entries are expected, which holds only if the three keys put at the start are
		// distinct.
		assertEquals(3, mapOut.size());
		assertTrue( mapOut.containsKey( decode("")));

	}
	
}
