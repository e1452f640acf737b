/*
 * Tests MailMessage.parseAddresses. A missing header and inputs with no usable address must give a
 * non-null, empty list, and each of two inputs must give exactly one address equal to its expected
 * decoded string.
 */
package com.velronia.commons.net.mail;

import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailHeaderListTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Check types of each element returned
	 */
	public void testLookupList() {
		MailMessage mm = new MailMessage();
		// Missing header
		
		List l = mm.parseAddresses(null);
		assertNotNull(l);
		assertEquals(0, l.size());
		
		String sMail = StringDecoder.decode("");
		String sListed = StringDecoder.decode("");
		l = mm.parseAddresses(sMail);
		assertNotNull(l);
		assertEquals(1, l.size());
		// The cast requires each list element to be a String, so any other element type fails here
		// with ClassCastException.
		assertEquals(sListed, (String)l.get(0));

		sMail = StringDecoder.decode("");
		sListed = StringDecoder.decode("");
		l = mm.parseAddresses(sMail);
		assertNotNull(l);
		assertEquals(1, l.size());
		assertEquals(sListed, (String)l.get(0));

		// The last two inputs are expected to yield no addresses.
		sMail = StringDecoder.decode("");
		l = mm.parseAddresses(sMail);
		assertNotNull(l);
		assertEquals(0, l.size());

		sMail = StringDecoder.decode("");
		l = mm.parseAddresses(sMail);
		assertNotNull(l);
		assertEquals(0, l.size());
	}
	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}
}
