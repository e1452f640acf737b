/*
 * JUnit 3 test of CodeParser: some inputs must be valid, others invalid, and one input's parsed
 * type, level and version are checked.
 */
package com.velronia.mail.smtp;

import com.velronia.dns.ValidationStatus;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class CodeParserTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParsing() {
		assertTrue( new CodeParser(StringDecoder.decode("")).isValid() );
		
		assertTrue( new CodeParser(StringDecoder.decode("")).isValid() );
		
		
		assertFalse( new CodeParser(StringDecoder.decode("")).isValid() );		
		assertFalse( new CodeParser(StringDecoder.decode("")).isValid() );		
		assertFalse( new CodeParser(StringDecoder.decode("")).isValid() );		
		// Null and empty input must report invalid rather than throw.
		assertFalse( new CodeParser(null).isValid() );
		assertFalse( new CodeParser("").isValid() );
		
		// This input must parse to type TYPE_FOUR, level 1 and version 8; all three getters are
		// checked on the same instance.
		CodeParser cp = new CodeParser(StringDecoder.decode(""));
		assertEquals( ValidationStatus.TYPE_FOUR, cp.getType() );
		assertEquals( 1, cp.getLevel() );
		assertEquals( 8, cp.getVersion() );
	}
}
