/*
 * Round-trips a map through XML: XmlWriter serializes two key/value pairs under a parent element,
 * XmlConfig parses the produced string, and getChildMap must return the same two pairs.
 */
package com.velronia.commons.util.xml;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class HttpPosterTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testPostAndParse(){
		XmlWriter writer = new XmlWriter(StringDecoder.decode(""));
		Hashtable<String, String> testHt = new Hashtable<String, String>();
		testHt.put(StringDecoder.decode(""), StringDecoder.decode(""));
		testHt.put(StringDecoder.decode(""), StringDecoder.decode(""));
		// Both Hashtable entries are written as children, so the child map read back below must
		// hold exactly two entries.
		writer.addMapElements(StringDecoder.decode(""), StringDecoder.decode(""), testHt);
		try {
			String xmlStr = writer.toXmlString();
			assertNotNull(xmlStr);
			// Parsing the writer's own output checks that the writer and the reader agree on the
			// element layout.
			XmlConfig config = new XmlConfig(xmlStr);			
			assertTrue(config.isLoaded());
			Map<String, String> childMap = config.getChildMap(StringDecoder.decode(""), StringDecoder.decode(""));
			assertEquals(2, childMap.size());
			assertEquals(StringDecoder.decode(""), childMap.get(StringDecoder.decode("")));
			assertEquals(StringDecoder.decode(""), childMap.get(StringDecoder.decode("")));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
