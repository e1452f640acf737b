/*
 * Exercises IpAddressUtil's static and instance conversions through JUnit 3 assertions, with every
 * input and most expected values produced by StringDecoder.decode at the point of use.
 * Address-to-long checks compare against octets weighted by powers of 256, text conversion checks
 * cover null and blank handling, resolveHostPort results are checked by containment or by
 * equality, and matching and normalization are run with both boolean flag values.
 * InvalidInputException and other exceptions are caught and turned into fail calls, so a rejected
 * input shows up as a test failure with its message. No state is shared between test methods.
 */
package com.velronia.dns;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * JUnit test for IpAddressUtil class. 
 *
 */
public class IpAddressTest extends TestCase {

	/**
	 * Both fixture hooks only delegate to TestCase, so no per-test state is created or cleaned up.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAddressConversion() {
		StringDecoder.decode( "" );
		System.out.println( StringDecoder.decode( "" ));
		try {
			// The expected value weights the leading octet by 256 cubed. 192*256 is the int 49152,
			// and the (long) cast makes the remaining products long, giving 3221225472. Without
			// the cast the int product would pass 2147483647 and overflow.
			assertEquals( 
				192 * 256 * (long)256 * 256,
				IpAddressUtil.addressToLong( StringDecoder.decode( "" )));
		} catch (InvalidInputException ex) {
			// A rejection by addressToLong is reported as a test failure carrying the exception's
			// message, not as an error escaping the test.
			fail( ex.getMessage());
		}
		try {
			// Adds 168*65536 = 11010048 for the second octet and 256 for the third, so the
			// expected value is 3232235776.
			assertEquals( 
				192 * 256 * (long)256 * 256 + 168 * 256 * (long)256 + 256,
				IpAddressUtil.addressToLong( StringDecoder.decode( "" )));
		} catch (InvalidInputException ex) {
			fail( ex.getMessage());
		}
		try {
			// A third octet of 1*256 plus a last octet of 50 gives an expected value of
			// 3232235826.
			assertEquals( 
				192 * 256 * (long)256 * 256 + 168 * 256 * (long)256 + 1 * 256 + 50,
				IpAddressUtil.addressToLong( StringDecoder.decode( "" )));
		} catch (InvalidInputException ex) {
			fail( ex.getMessage());
		}
		try {
			// Same expected value as the previous check, so a second input must convert to the
			// identical long.
			assertEquals(
				192 * 256 * (long)256 * 256 + 168 * 256 * (long)256 + 1 * 256 + 50,
				IpAddressUtil.addressToLong( StringDecoder.decode( "" )));
		} catch (InvalidInputException ex) {
			fail( ex.getMessage());
		}
	}

	/**
	 * APIs accept null or blank String for ip address and return
	 * null or blank
	 * depending on the method if the original string is valid or not. 
	 * 
	 */
	public void testNullAndNotNullStrings() {
		String s = StringDecoder.decode( "" );
		
		// The first input must produce null, while the later inputs must come back as non-null
		// strings.
		assertNull( IpAddressUtil.toIpv4Address( s ));
		
		s = StringDecoder.decode( "" );
		
		String r = IpAddressUtil.toIpv4Address( s );
		
		assertNotNull( r );
		
		assertEquals( StringDecoder.decode( "" ), r );
		
		s = StringDecoder.decode( "" );
		r = IpAddressUtil.toIpv4Address( s );

		assertNotNull( r );
		assertEquals( StringDecoder.decode( "" ), r );
		
		s = StringDecoder.decode( "" );
		r = IpAddressUtil.toIpv4Address( s );
		
		assertNotNull( r );
		// Unlike the first case, this input must yield an empty string rather than null.
		assertEquals( "", r );
	}

	/**
	 * Each check builds a fresh IpAddressUtil because resolveHostPort is an instance method. The
	 * first three checks only require the result to appear inside the expected text, and the rest
	 * require exact equality.
	 */
	public void testContainsAndEquality() {
		String host = StringDecoder.decode( "" );
		String name = StringDecoder.decode( "" );
		assertTrue( name.contains( new IpAddressUtil().resolveHostPort( host )));

		host = StringDecoder.decode( "" );
		name = StringDecoder.decode( "" );
		// Only the form cut down by FileUtil2.truncate with limit 4 has to occur in the expected
		// text.
		assertTrue( name.contains( FileUtil2.truncate( 
			new IpAddressUtil().resolveHostPort( host ), 4 )));

		host = StringDecoder.decode( "" );
		name = StringDecoder.decode( "" );
		assertTrue( name.contains( new IpAddressUtil().resolveHostPort( host )));

		host = StringDecoder.decode( "" );
		name = StringDecoder.decode( "" );
		assertEquals( name, new IpAddressUtil().resolveHostPort( host ));

		host = StringDecoder.decode( "" );
		name = StringDecoder.decode( "" );
		assertEquals( name, new IpAddressUtil().resolveHostPort( host ));

		host = StringDecoder.decode( "" );
		name = StringDecoder.decode( "" );
		assertEquals( name, new IpAddressUtil().resolveHostPort( host ));

		host = StringDecoder.decode( "" );
		name = StringDecoder.decode( "" );
		assertEquals( name, new IpAddressUtil().resolveHostPort( host ));

		host = StringDecoder.decode( "" );
		name = StringDecoder.decode( "" );
		assertEquals( name, new IpAddressUtil().resolveHostPort( host ));

		host = StringDecoder.decode( "" );
		name = StringDecoder.decode( "" );
		assertEquals( name, new IpAddressUtil().resolveHostPort( host ));
	}

	/**
	 * Conversion of an address to its long equivalent should always be
	 * consistent.
	 */
	public void testLongConversionConsistency() {
		String addr1 = StringDecoder.decode( "" );
		String addr2 = StringDecoder.decode( "" );
		String addr3 = StringDecoder.decode( "" );
		
		try {
			// The first two inputs must map to the same long, while the third must map to a
			// different one.
			long v1 = IpAddressUtil.parseAddressLong( addr1 );
			long v2 = IpAddressUtil.parseAddressLong( addr2 );
			assertEquals( v1, v2 );
			assertTrue( IpAddressUtil.parseAddressLong( addr3 ) != v2 );
			assertEquals( IpAddressUtil.parseAddressLong( StringDecoder.decode( "" )),
				IpAddressUtil.parseAddressLong( StringDecoder.decode( "" )));
		} catch (Exception ex) {
			// Catches every Exception, not only InvalidInputException, so any parse problem
			// becomes a failure with its message.
			fail( ex.getMessage());
		}
	}

	/**
	 * Checks address matching, including null arguments, and address
	 * normalization with and without the boolean option.
	 * 
	 */

	public void testBooleanOptions() {
		// The pairs alternate between expected matches and expected mismatches, so both outcomes
		// of matchesAddress are checked.
		assertTrue( IpAddressUtil.matchesAddress(
			StringDecoder.decode( "" ), StringDecoder.decode( "" )));
		assertFalse( IpAddressUtil.matchesAddress(
			StringDecoder.decode( "" ), StringDecoder.decode( "" )));
		assertTrue( IpAddressUtil.matchesAddress(
			StringDecoder.decode( "" ), StringDecoder.decode( "" )));
		assertTrue( IpAddressUtil.matchesAddress(
			StringDecoder.decode( "" ), StringDecoder.decode( "" )));
		assertTrue( IpAddressUtil.matchesAddress(
			StringDecoder.decode( "" ), StringDecoder.decode( "" )));
		assertFalse( IpAddressUtil.matchesAddress(
			StringDecoder.decode( "" ), StringDecoder.decode( "" )));
		assertTrue( IpAddressUtil.matchesAddress(
			StringDecoder.decode( "" ), StringDecoder.decode( "" )));
		assertFalse( IpAddressUtil.matchesAddress(
			StringDecoder.decode( "" ), StringDecoder.decode( "" )));

		// A null on either side must yield false rather than throw.
		assertFalse( IpAddressUtil.matchesAddress( null, StringDecoder.decode( "" )));
		assertFalse( IpAddressUtil.matchesAddress( StringDecoder.decode( "" ), null ));

		// The flag is exercised both true and false, so each setting of normalizeAddress has its
		// own expected output.
		assertEquals( StringDecoder.decode( "" ),
			IpAddressUtil.normalizeAddress( StringDecoder.decode( "" ), true ));
		assertEquals( StringDecoder.decode( "" ),
			IpAddressUtil.normalizeAddress( StringDecoder.decode( "" ), false ));

		assertEquals( StringDecoder.decode( "" ),
			IpAddressUtil.normalizeAddress( StringDecoder.decode( "" ), true ));
		assertEquals( StringDecoder.decode( "" ),
			IpAddressUtil.normalizeAddress( StringDecoder.decode( "" ), false ));

		assertEquals( StringDecoder.decode( "" ),
			IpAddressUtil.normalizeAddress( StringDecoder.decode( "" ), false ));
		assertEquals( StringDecoder.decode( "" ),
			IpAddressUtil.normalizeAddress( StringDecoder.decode( "" ), false ));

		assertEquals( StringDecoder.decode( "" ),
			IpAddressUtil.normalizeAddress( StringDecoder.decode( "" ), true ));
		assertEquals( StringDecoder.decode( "" ),
			IpAddressUtil.normalizeAddress( 
				StringDecoder.decode( "" ), true ));
	}
}
