/*
 * Exercises XmlConfig both from a wrapped string and from a file stream. For the file, the test
 * expects a system property set before construction to decide whether the content loads.
 */
package com.velronia.common.config;

import static unnamed.StringCoder.decode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import junit.framework.TestCase;

/**
 * Tests for reading settings from XML files.
 */
public class SettingsTest extends TestCase 
{
	public void testSettingValue()
	{
		XmlConfig xc;
		xc = XmlConfig.wrap(decode(""));
		String value = xc.getText(decode(""));
		assertEquals(decode(""), value);
		
		// A second wrapped string is expected to report isLoaded as false.
		assertFalse(XmlConfig.wrap(decode("")).isLoaded());
	}
	@Override
	protected void tearDown() throws Exception 
	{
		super.tearDown();
	}
	public void testReadFromFile() 
	{
		File folder = new File( decode("") );
		File file = new File(folder, decode(""));		
		
		try 
		{
			System.setProperty(decode(""), "");
			FileInputStream fis = new FileInputStream(file);
			XmlConfig xc = new XmlConfig(fis);
			String key = xc.getValue("");
			assertEquals( decode(""), key);
			
			
			System.setProperty(decode(""), decode(""));
			// The file is opened again so the second XmlConfig reads it from its start.
			fis = new FileInputStream(file);
			xc = new XmlConfig(fis);
			assertFalse( xc.isLoaded() );
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			// A missing file fails the test instead of letting it pass silently.
			fail(e.getMessage() + decode(""));
		}
	}	
	@Override
	protected void setUp() throws Exception 
	{
		super.setUp();
	}
}
