/*
 * Round-trips a two-entry map through XmlBuilder and XmlConfig. The map is written as child
 * elements, serialised by toXmlString, parsed back from the string and read with getChildMap. That
 * call must return both entries with their values.
 */
package com.velronia.common.config;

import static unnamed.StringCoder.decode;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.TestCase;

public class XmlBuilderTest extends TestCase 
{

	@Override
	protected void setUp() throws Exception 
	{
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception 
	{
		super.tearDown();
	}

	public void testBuildAndReadDocument()
	{
		XmlBuilder xmlBuilder = new XmlBuilder(decode(""));
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put( decode(""), decode(""));
		props.put( decode(""), decode(""));
		xmlBuilder.addMapElements( decode(""), decode(""), props);
		
		try 
		{
			String string = xmlBuilder.toXmlString();
			assertNotNull(string);
			XmlConfig xmlConfig = new XmlConfig(string);
			assertTrue( xmlConfig.isLoaded() );
			Map<String, String> generalProperties = xmlConfig.getChildMap(decode("") , decode(""));
			assertEquals(2, generalProperties.size() );
			assertEquals( decode(""), generalProperties.get( decode("") ));
			assertEquals( decode(""), generalProperties.get( decode("") ));
			
		} 
		catch (IOException e) 
		{
			// An IOException from toXmlString is only printed, so the test then ends without
			// running the remaining assertions.
			e.printStackTrace();
		}
	}
}
