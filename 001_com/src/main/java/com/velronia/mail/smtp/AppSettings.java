package com.velronia.mail.smtp;

import junit.framework.TestCase;

/**
 * Verifies that HostPort splits its input into host name and port.
 **/
public class AppSettings extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Makes sure that the host name and the port are obtained right for several inputs with 25 as default port.
	 **/
	public void testHostPort() {
		HostPort hp = new HostPort(unnamed.D.k(""), 25 ); 
		assertEquals( unnamed.D.k(""), hp.hostName );
		assertEquals( unnamed.D.k(""), hp.port + "" );
		
		hp = new HostPort(unnamed.D.k(""), 25 ); 
		assertEquals( unnamed.D.k(""), hp.hostName );
		assertEquals( unnamed.D.k(""), hp.port + "" );
		
		hp = new HostPort(unnamed.D.k(""), 25 ); 
		assertEquals( unnamed.D.k(""), hp.hostName );
		assertEquals( unnamed.D.k(""), hp.port + "" );
		
		hp = new HostPort(unnamed.D.k(""), 25 ); 
		assertEquals( unnamed.D.k(""), hp.hostName );
		assertEquals( unnamed.D.k(""), hp.port + "" );
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}



}
