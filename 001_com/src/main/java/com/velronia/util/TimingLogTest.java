package com.velronia.util;

import java.util.Iterator;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Tests for {@link TimingLog}
 */
public class TimingLogTest extends TestCase
{
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	/**
	 * Marks time-stamps after a few delays and prints the recorded entries.
	 *
	 */
	public void testTimestamps()
	{
		TimingLog stamps = new TimingLog(StringDecoder.decode(""));
		
		// Start with a 1-second delay
		FileUtils.sleep(1000);
		
		stamps.mark(StringDecoder.decode(""));
		
		// Next, a 1/2 second delay
		FileUtils.sleep(500);
		
		stamps.mark(StringDecoder.decode(""));
		
		FileUtils.sleep(1500);
			
		stamps.mark(StringDecoder.decode(""));
		
		FileUtils.sleep(200);
		
		stamps.mark(StringDecoder.decode(""));

		System.out.println(StringDecoder.decode(""));
		for (Iterator i = stamps.getEntries().iterator(); i.hasNext();)
		{
			String stamp = (String) i.next();
			System.out.println(stamp);
		}
		System.out.println(StringDecoder.decode(""));

		stamps.report();
	}	
}
