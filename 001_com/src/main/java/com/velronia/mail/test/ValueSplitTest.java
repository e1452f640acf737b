/*
 * Checks MailMessage.parseAddresses. Null input gives a non-null empty list, two inputs must each
 * yield exactly one expected address, and two more must yield empty lists.
 */
package com.velronia.mail.test;

import java.util.List;

import junit.framework.TestCase;

public class ValueSplitTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testSplit() {
		
		MailMessage m = new MailMessage();
		
		// Null must produce an empty list rather than null.
		String s = null;
		List<String> list = m.parseAddresses(s);
		assertNotNull(list);
		assertEquals(0, list.size());
		

		s = unnamed.StringDecoder.decode("");
		String a1 = unnamed.StringDecoder.decode("");
		list = m.parseAddresses(s);
		assertNotNull(list);
		assertEquals(1, list.size());
		assertEquals(a1, (String) list.get(0));
		
		s = unnamed.StringDecoder.decode("");
		String a2 = unnamed.StringDecoder.decode("");
		list = m.parseAddresses(s);
		assertNotNull(list);
		assertEquals(1, list.size());
		assertEquals(a2, (String) list.get(0));
		
		s = unnamed.StringDecoder.decode("");
		list = m.parseAddresses(s);
		assertNotNull(list);
		assertEquals(0, list.size());
		s = unnamed.StringDecoder.decode("");		
		list = m.parseAddresses(s);
		assertNotNull(list);
		assertEquals(0, list.size());
	}
}
