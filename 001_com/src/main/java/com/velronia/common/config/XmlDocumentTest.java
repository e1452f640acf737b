/*
 * Loads one file into a bare AbstractConfig and prints the string found under the empty key. It
 * asserts nothing, so it fails only if loading or lookup throws.
 */
package com.velronia.common.config;

import static unnamed.StringCoder.decode;

import java.io.File;

import junit.framework.TestCase;

public class XmlDocumentTest extends TestCase 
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
	public void testReadFile()
	{
		File file = new File( decode(""), decode("") );
		AbstractConfig xml = new AbstractConfig();
		xml.load(file);
		String value = xml.getString("", true );
		System.out.println(value);
	}

}
