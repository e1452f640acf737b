/*
 * Builds a reverse-lookup name from a fixed address, resolves it and prints the answer. It then
 * asserts that the audit log passes verification.
 */
package com.velronia.extractor.tests;

import com.velronia.dns.DnsLookup;
import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ExtractionTest extends TestCase {

	public void testExtraction() {
		String ip = StringDecoder.decode("");
		
		try{
			// The reverse name plus a decoded suffix forms the query passed to lookupAny.
			String lookup 		= DnsLookup.getReverseName(ip) + StringDecoder.decode("");
			String serverName 	= DnsLookup.getInstance().lookupAny("", lookup);
			System.out.println(serverName);
			
			boolean isIntegrityIntact = AuditLog.getInstance().verify(StringDecoder.decode(""), false, 5);
			
			assertTrue(isIntegrityIntact);
			
		}catch(InvalidInputException ie) {
			// The exception is only printed, so the test passes without reaching the assertion.
			ie.printStackTrace();
		}
	}
	

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		// The property is set before testExtraction runs.
		System.setProperty("", StringDecoder.decode(""));
		super.setUp();
	}

}
