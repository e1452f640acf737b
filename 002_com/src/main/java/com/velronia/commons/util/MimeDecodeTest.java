/*
 * Asserts that the shared RuleFileParser instance is enabled, then checks findMatches result
 * sizes: two for a MIME-decoded string and zero for a string that was not MIME-decoded.
 */
package com.velronia.commons.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import junit.framework.TestCase;

public class MimeDecodeTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void checkDecodeAndCount(){
		try {
			assertTrue(RuleFileParser.getInstance().isEnabled());
			String str = MimeUtility.decodeText(unnamed.StringDecoder.decode(""));
			assertEquals(2, RuleFileParser.getInstance().findMatches(str).size());
			str = unnamed.StringDecoder.decode("");
			assertEquals(0, RuleFileParser.getInstance().findMatches(str).size());
			
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset in decodeText is only printed, so the assertions after it are
			// skipped without failing.
			e.printStackTrace();
		}
	}
	
}
