/*
 * Saves a three-entry map, one entry with an empty value, to a file through XmlMapFile, then loads
 * it into a new map with a new instance and expects all three entries back.
 */
package com.velronia.commons.util.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class XmlMapFileTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testSaveAndLoad() {
		Map<String, String> hm = new HashMap<String, String>();
		hm.put(StringDecoder.decode(""), "");
		hm.put(StringDecoder.decode(""), StringDecoder.decode(""));
		hm.put(StringDecoder.decode(""), StringDecoder.decode(""));
		String folderPath = StringDecoder.decode("");
		String fileName = StringDecoder.decode("");
		File file = new File(folderPath, fileName);
		// Deleting first makes the exists check below reflect this save alone.
		file.delete();
		XmlMapFile xmlMapFile = new XmlMapFile();
		xmlMapFile.save(file, hm);
		assertTrue(file.exists());
		// A fresh map is needed because load adds entries without clearing existing ones.
		hm = new HashMap<String, String>();
		xmlMapFile = new XmlMapFile();
		xmlMapFile.load(file, hm);
		assertEquals(3, hm.size());
		assertTrue(hm.containsKey(StringDecoder.decode("")));
	}
}
