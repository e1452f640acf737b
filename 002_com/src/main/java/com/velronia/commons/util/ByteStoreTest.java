/*
 * JUnit test whose setUp sets a system property, configures the shared TempFileManager singleton
 * and starts its background cleanup. testRoundTrip then writes 50 random characters to a new temp
 * file. It makes no assertion, so it fails only if a call throws.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ByteStoreTest extends TestCase {

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception 
	{
		super.setUp();

		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		TempFileManager.getInstance().configure(StringDecoder.decode(""), -1);
		// 1000*60*5 = 300000 ms, which is five minutes.
		int timeout= 1000*60*5;
		TempFileManager.getInstance().cleanupInBackground (timeout );
	}

	public void testRoundTrip () 
	{
		String data = FileUtils.randomString(50);
		FileUtil2.writeBytes(TempFileManager.getInstance().newTempFile( (String) null), data.getBytes());
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception 
	{
		super.tearDown();
	}
}
