/*
 * JUnit 3 tests for the LocalDnsResolver singleton, covering forward resolution, reverse lookup
 * and MX listing against decoded constants. setUp sets a system property before each test.
 * tearDown only calls the parent, so the property stays set after the tests finish. All three
 * tests share the one instance returned by getInstance, so whatever state it keeps carries from
 * test to test.
 */
package com.velronia.commons.util.net;

import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class NetworkTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
		// This runs before every test method, so the property is in place whatever order the tests
		// run in.
		System.setProperty(TEST_PROPERTY, TEST_PROPERTY_VALUE);
	}

	public void testLookup(){
		String hostToLookup = TEST_USER_ENTRY_NAME;
		// The user entry must map to its configured address. The other name and case 1 must each
		// come back as the same string they were passed in as, so they are not rewritten.
		assertEquals(TEST_USER_ENTRY_IP, LocalDnsResolver.getInstance().resolveHostAddress(hostToLookup));
		hostToLookup = TEST_USER_OTHER_NAME;
		assertEquals(TEST_USER_OTHER_NAME, LocalDnsResolver.getInstance().resolveHostAddress(hostToLookup));

		hostToLookup = TEST_LOOKUP_CASE_1;
		assertEquals(TEST_LOOKUP_CASE_1, LocalDnsResolver.getInstance().resolveHostAddress(hostToLookup));

		hostToLookup = TEST_LOOKUP_CASE_2;
		// Case 2 checks a name that does resolve to a different value, the counterpart to the
		// pass-through cases above.
		assertEquals(TEST_LOOKUP_RESULT_CASE_2_1, LocalDnsResolver.getInstance().resolveHostAddress(hostToLookup));
	}

	public void testSearch(){
		// The second argument is false. The result is printed before the check, and either of two
		// values is accepted. A null result makes equals throw, so the test errors instead of
		// failing.
		String ipAddress = LocalDnsResolver.getInstance().lookup(TEST_SEARCH_REVERSE, false);
		System.out.println(ipAddress);
		assertTrue(ipAddress.equals(TEST_SEARCH_REVERSE_RESULT_1) || ipAddress.equals(TEST_SEARCH_REVERSE_RESULT_2));
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testListEntries(){
		// Expects exactly one MX record for the input; a null list fails at assertNotNull before
		// the size is compared.
		List entries = LocalDnsResolver.getInstance().getMxRecords(NetworkTest.TEST_MX_ENTRY_INPUT);
		assertNotNull(entries);
		assertEquals(NetworkTest.TEST_MX_ENTRY_RESULT_SIZE, entries.size());
	}

	// General Strings
	private static final String TEST_PROPERTY                     = StringDecoder.decode("");
	private static final String TEST_PROPERTY_VALUE               = StringDecoder.decode("");
	private static final String TEST_LOOKUP_CASE_1                = StringDecoder.decode("");
	private static final String TEST_LOOKUP_CASE_2                = StringDecoder.decode("");
	private static final String TEST_LOOKUP_RESULT_CASE_2_1       = StringDecoder.decode("");
	private static final String TEST_SEARCH_REVERSE               = StringDecoder.decode("");
	private static final String TEST_SEARCH_REVERSE_RESULT_1      = StringDecoder.decode("");
	private static final String TEST_SEARCH_REVERSE_RESULT_2      = StringDecoder.decode("");

	// User Entries
	private static final String TEST_USER_ENTRY_IP                = StringDecoder.decode("");
	private static final String TEST_USER_ENTRY_NAME              = StringDecoder.decode("");
	private static final String TEST_USER_OTHER_NAME              = StringDecoder.decode("");

	// MX Entry
	private static final String TEST_MX_ENTRY_INPUT               = StringDecoder.decode("");
	/**
	 * Expected size of the MX list in testListEntries.
	 */
	private static final int    TEST_MX_ENTRY_RESULT_SIZE         = 1;

}
