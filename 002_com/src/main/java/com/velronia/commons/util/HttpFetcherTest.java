/*
 * Checks that CommandRunner is available, runs one decoded command through it and prints the exit
 * code, output and error text; the command's result is not asserted.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class HttpFetcherTest extends TestCase {

	/**
	 * setUp and tearDown only delegate to TestCase.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testFetch(){
	    assertTrue(StringDecoder.decode(""), CommandRunner.getInstance().isAvailable());

	    StringBuffer sb = new StringBuffer();
	    StringBuffer sbError = new StringBuffer();
	    int i = CommandRunner.getInstance().runCommand(StringDecoder.decode(""), sb,  sbError, true);
	    
        System.out.println(StringDecoder.decode("")+i);
        System.out.println(StringDecoder.decode("")+sb.toString());
        System.out.println(StringDecoder.decode("")+sbError.toString());

	}

}
