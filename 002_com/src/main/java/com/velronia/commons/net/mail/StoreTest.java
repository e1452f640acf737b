/*
 * JUnit tests for MailHeaderParser on stored message files. testEncodeDecode reads a raw header
 * from three files and compares extractEmailAddress against an expected address. testGetContent
 * checks getSenderIp gives an expected value for one file and null for another. setUp and tearDown
 * only call the superclass.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil2;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class StoreTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testEncodeDecode() {
		
		File baseDir = null;
		File file = null;
		MailHeaderParser parser = null;
		
		String emailFromHeader = null;
		String address = null;
		
		
		baseDir = new File(StringDecoder.decode(""));
		file = new File(baseDir,StringDecoder.decode(""));
		// Each file gets its own parser, so nothing carries over between the checks.
		parser = new MailHeaderParser(file);
		emailFromHeader = parser.getRawHeader(StringDecoder.decode(""));
		assertNotNull(emailFromHeader);
		address = StringDecoder.decode("");
		// The expected address is first checked with isValidEmail, so the equality below also
		// requires the extracted value to be a valid address.
		assertTrue(MailUtil.isValidEmail(address));
		assertEquals(address, parser.extractEmailAddress(emailFromHeader));
		
		file = new File(baseDir,StringDecoder.decode(""));
		parser = new MailHeaderParser(file);
		emailFromHeader = parser.getRawHeader(StringDecoder.decode(""));
		assertNotNull(emailFromHeader);
		String emailFromMB = parser.extractEmailAddress(emailFromHeader);
		String expectedValue = StringDecoder.decode("");
		assertEquals(expectedValue,emailFromMB);
		
		
		file = new File(baseDir, StringDecoder.decode(""));
		parser = new MailHeaderParser(file);
		emailFromHeader = parser.getRawHeader(StringDecoder.decode(""));
		assertNotNull(emailFromHeader);
		emailFromMB = parser.extractEmailAddress(emailFromHeader);
		expectedValue = StringDecoder.decode("");
		assertEquals(expectedValue, emailFromMB);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testGetContent() {
		File baseDir = new File(StringDecoder.decode(""));
		File file = new File(baseDir, StringDecoder.decode(""));
		MailHeaderParser parser = new MailHeaderParser(file);
		String emailFromHeader;
		// The raw header is only required to be non-null; its value is not used afterwards.
		assertNotNull( emailFromHeader = parser.getRawHeader(StringDecoder.decode("")));
		String senderIp = parser.getSenderIp();
		assertEquals(StringDecoder.decode(""), senderIp);

		file = new File(baseDir, StringDecoder.decode(""));
		parser = new MailHeaderParser(file);
		assertNotNull( emailFromHeader = parser.getRawHeader(StringDecoder.decode("")));
		// For the second file getSenderIp must return null rather than a value, showing that null
		// is how it reports that no sender IP was found.
		assertNull( senderIp = parser.getSenderIp());
	}
}
