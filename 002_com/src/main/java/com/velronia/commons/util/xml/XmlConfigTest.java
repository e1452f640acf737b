/*
 * Checks XmlConfig loading from a classpath resource and from a file stream, including cases where
 * loading is expected to fail and isLoaded reports false instead of an exception being thrown.
 */
package com.velronia.commons.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class XmlConfigTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testLookup(){
	    
	    XmlConfig config = XmlConfig.ofResource(StringDecoder.decode(""));
	    String value = config.getNodeValue(StringDecoder.decode(""));
	    assertEquals(StringDecoder.decode(""), value);
	    
        config = XmlConfig.ofResource(StringDecoder.decode(""));
        // The second resource must not load, yet ofResource still returns an object, whose
        // isLoaded is false.
        assertFalse(config.isLoaded());
	}

	public void testEmbeddedNodeValue() {

	    File folder = new File(StringDecoder.decode(""));
	    File file = new File(folder, StringDecoder.decode(""));
@SuppressWarnings("unused")
		XmlConfig xmlConfig = null;
		FileInputStream fis = null;

		try {
            // The system property set here affects how XmlConfig parses; the value set later is
            // expected to make loading fail.
            System.setProperty(StringDecoder.decode(""), "");
            fis = new FileInputStream(file);
            xmlConfig = new XmlConfig(fis);
            String value = xmlConfig.getEmbeddedNodeValue("");
            assertEquals(StringDecoder.decode(""), value);
            System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            // A new stream is opened because the previous parse consumed the first one.
            fis = new FileInputStream(file);
            assertFalse(new XmlConfig(fis).isLoaded());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fail(e.getMessage() + StringDecoder.decode(""));
		}
		
	}
	 
}
