/*
 * Writes two events through a TimestampedFile for one LicenseToken and one timestamp, using
 * Action.EVENT both times. There are no assertions, so the test fails only if writeEvent throws.
 * setUp and tearDown just delegate to TestCase.
 */
package com.velronia.auth2;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class EventLogTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Tests the event log
	 */
	public void testEvent() {
	    TimestampedFile factory = new TimestampedFile();
	    
	    LicenseToken t1 = new LicenseToken("", 1,1);
	    long eventTime = System.currentTimeMillis();
	    factory.writeEvent(eventTime, t1, Action.EVENT, StringDecoder.decode(""), 
            StringDecoder.decode(""), StringDecoder.decode(""),
	            StringDecoder.decode(""), StringDecoder.decode(""));
	    
	    // Repeats the first call with the same time and token, so one test run makes writeEvent
	    // handle two identical events.
	    factory.writeEvent(eventTime, t1, Action.EVENT, StringDecoder.decode(""), 
	            StringDecoder.decode(""), StringDecoder.decode(""),
	            StringDecoder.decode(""), StringDecoder.decode(""));
	    
	}

	@Override
	protected void setUp() throws Exception {
	    super.setUp();
	}
	
}
