/*
 * Tests the admin registry singleton in one ordered test: it seeds a first admin only when needed,
 * checks the codes of four authenticate calls, then adds and saves a second admin and expects a
 * count of 2. State persists through save(), so later assertions depend on what earlier steps and
 * earlier runs left behind.
 */
package com.velronia.auth2;

import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class SessionTest extends TestCase {
	 
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testCounting() {

	    // The first admin is added and saved only when getAdminCount returns -1, so a rerun
	    // against a saved registry skips this step.
	    if (AdminRegistry.getInstance().getAdminCount() ==-1) {
	    	try {
	   		AdminRegistry.getInstance().addAdmin("", StringDecoder.decode(""), 1, 10, StringDecoder.decode(""));
	    	} catch (InvalidInputException e) {
	    		e.printStackTrace();
	    	}
	    	AdminRegistry.getInstance().save();
	    }
		assertEquals(1,AdminRegistry.getInstance().authenticate(StringDecoder.decode(""), StringDecoder.decode(""), null).getCode());

		assertEquals(-3, AdminRegistry.getInstance().authenticate("", StringDecoder.decode(""), StringDecoder.decode("")).getCode());

		assertEquals(-2, AdminRegistry.getInstance().authenticate("", StringDecoder.decode(""), StringDecoder.decode("")).getCode());

		assertEquals(-1, AdminRegistry.getInstance().authenticate(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")).getCode());

		// An InvalidInputException is printed and swallowed, so the test still goes on to the
		// count assertion.
		try {
	    	// add a new admin account
	    	AdminRegistry.getInstance().addAdmin(StringDecoder.decode(""), StringDecoder.decode(""), 2, 10, StringDecoder.decode(""));
	    } catch (InvalidInputException e) {
	    	e.printStackTrace();
	    }
	    
	    AdminRegistry.getInstance().save();
	   
		// Exactly two admins holds only if the registry held one admin before this add.
		assertEquals(2, AdminRegistry.getInstance().getAdminCount());
		
		assertEquals(2, AdminRegistry.getInstance().authenticate(StringDecoder.decode(""), StringDecoder.decode(""), null).getCode());
		
	}
	
	 

	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
