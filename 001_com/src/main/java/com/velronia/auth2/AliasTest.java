package com.velronia.auth2;

import com.velronia.commons.security.MappedDriveManager;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * In this class we test whether the password is being resolved correctly even when
 * an alias is being used. 
 *
 */
public class AliasTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testAliasResolution() {
		// create an entry. 
		String name =StringDecoder.decode("");
		String password = StringDecoder.decode("");
		
		String p = MappedDriveManager.getInstance().getPassword(StringDecoder.decode(""));
		assertEquals(password, p);
		
		MappedDriveManager.getInstance().mapDrives(name, password);

		p = MappedDriveManager.getInstance().getPassword(name); 
		assertEquals(password, p);
		
		
		// Set up an alias
		String alias = StringDecoder.decode("");
		MappedDriveManager.getInstance().mapDrives(alias, password);
		p = MappedDriveManager.getInstance().getPassword(StringDecoder.decode(""));
		assertEquals(password, p);		
	}
}
