/*
 * Checks MailRouter.findRoute on a sequence of description and key pairs after setting one system
 * property. Some pairs must return null and others an exact value. The first result is only
 * checked for its suffix and for its leading part appearing inside a reference string.
 */
package com.velronia.mail.test;

import com.velronia.commons.net.mail.MailRouter;

import junit.framework.TestCase;

public class ValueLookupTest extends TestCase {

	public void testLookup() {
		// Set before any lookup, so each findRoute call below runs with this property in place.
		System.setProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		// The decoded value is discarded.
		unnamed.StringDecoder.decode("");
		String desc = null;
		String defaultValue = unnamed.StringDecoder.decode("");
		
		/**         Look Up Variables                    **/
		
		desc = unnamed.StringDecoder.decode("");
		String key = unnamed.StringDecoder.decode("");
		String val = MailRouter.getInstance().findRoute(desc, key); 
		assertTrue(val.endsWith(unnamed.StringDecoder.decode("")));
		// Drops the last four characters and requires the remainder to occur in the reference
		// string; a result shorter than four characters would throw
		// StringIndexOutOfBoundsException.
		assertTrue(unnamed.StringDecoder.decode("").contains(val.substring(0, val.length()-4)));
		
		desc = unnamed.StringDecoder.decode("");
		key = unnamed.StringDecoder.decode("");
		assertEquals(null, MailRouter.getInstance().findRoute(desc, key));

		desc = unnamed.StringDecoder.decode("");
		key = unnamed.StringDecoder.decode("");
		val = MailRouter.getInstance().findRoute(desc, key);
		assertEquals(unnamed.StringDecoder.decode(""), val);
		
		desc = unnamed.StringDecoder.decode("");
		key = unnamed.StringDecoder.decode("");
		val = MailRouter.getInstance().findRoute(desc, key);
		assertEquals(unnamed.StringDecoder.decode(""), val);

		desc = unnamed.StringDecoder.decode("");
		key = unnamed.StringDecoder.decode("");
		val = MailRouter.getInstance().findRoute(desc, key);
		assertEquals(unnamed.StringDecoder.decode(""), val);

		// This description is a literal rather than a decoded value, and the lookup must find
		// nothing.
		desc = "";
		key = unnamed.StringDecoder.decode("");
		assertEquals(null, MailRouter.getInstance().findRoute(desc, key));

		desc = unnamed.StringDecoder.decode("");
		key = unnamed.StringDecoder.decode("");
		assertEquals(null, MailRouter.getInstance().findRoute(desc, key));
		
		desc = unnamed.StringDecoder.decode("");
		key = unnamed.StringDecoder.decode("");
		assertEquals(null, MailRouter.getInstance().findRoute(desc, key));
		
		desc = unnamed.StringDecoder.decode("");
		key = unnamed.StringDecoder.decode("");
		val = MailRouter.getInstance().findRoute(desc, key);
		assertEquals(unnamed.StringDecoder.decode(""), val);
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
