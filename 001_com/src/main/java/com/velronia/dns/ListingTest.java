/*
 * Drives DnsResolver and DnsLookup with inputs produced by StringDecoder.decode, mixing assertions
 * with console demonstrations. JUnit 3 runs only methods whose names start with test, so
 * testInvalidPathRejected runs automatically, while listEntriesWithTiming and listAllVariants only
 * print lookup results and must be called by hand. The test checks reverse name building, a
 * fallback lookup through the private checkListing helper, and that a bad address raises
 * InvalidInputException. Lookups return raw collections whose elements are cast to String.
 */
package com.velronia.dns;

import java.util.Iterator;
import java.util.List;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.DnsResolver;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * JUnit test for listing DNS records. 
 *
 */
public class ListingTest extends TestCase {

	/**
	 * Sample program that shows how to call DnsLookup to get the list of
	 * computer names, printing the time it took. 
	 * 
	 */
	public void listEntriesWithTiming() {
		// Wall-clock milliseconds are taken around both the lookup and the printing loop, so the
		// printed difference includes console output time.
		long startTime = System.currentTimeMillis();

		// lookupAll is called with null as its first argument. Each returned element is cast to
		// String, so a non-String element would throw ClassCastException.
		Iterator iterator = DnsResolver.getInstance()
				.lookupAll(null, StringDecoder.decode( "" )).iterator();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			System.out.println( name );
		}

		long endTime = System.currentTimeMillis();
		System.out.println(
			new StringBuilder( StringDecoder.decode( "" )).append( endTime - startTime).toString());
	}

	/**
	 * Checks name resolution and reverse name building; an invalid address
	 * must be rejected with an exception.
	 * 
	 */
	public void testInvalidPathRejected() {
		// The static reverseLookup must return exactly the expected text for the first input.
		assertEquals( StringDecoder.decode( "" ),
			DnsResolver.reverseLookup( StringDecoder.decode( "" )));

		String result = DnsResolver.reverseLookup( StringDecoder.decode( "" ));

		// Runs the fallback-value check between the reverse lookups. A failed assertion there ends
		// the test before the name checks run.
		checkListing(); 

		String address = StringDecoder.decode( "" );
		String expected = StringDecoder.decode( "" );
		
		try {
			// With the flag false, a valid address must give the expected name; an exception here
			// becomes a failure.
			result = DnsResolver.reverseLookupName( address, false );
			assertEquals( expected, result );
		} catch (InvalidInputException ex) {
			fail(  ex.getMessage());
		}
		
		address = StringDecoder.decode( "" );
		expected = StringDecoder.decode( "" );

		try {
			result = DnsResolver.reverseLookupName( address, false );
			// Reached only when no exception was thrown, which is the failing case. The catch
			// below is the passing path.
			fail( address + StringDecoder.decode( "" ));
		} catch (InvalidInputException ex) {  /* it is expected to get an exception here */ }
	}

	/*
	 * Helper method to check the record returned from DnsLookup.getInstance().
	 */
	private void checkListing() {
		String address = StringDecoder.decode( "" );
		String expected = StringDecoder.decode( "" );

		// Uses the singleton with a null first argument and requires an exact match with the
		// expected value.
		String result = DnsResolver.getInstance().lookupFallbackValue( null, address );
		assertEquals( expected, result );
	}

	/**
	 * Sample program that shows how to call different variations for DNS lookup
	 * functions and sub functions. 
	 * 
	 */
	public void listAllVariants() {
		// Stops the demonstration with an assertion failure if the DnsLookup singleton reports
		// itself unavailable.
		assertTrue( DnsLookup.getInstance().isAvailable());

		String targetIp = StringDecoder.decode( "" );

		// Each target is queried twice: once through DnsLookup.lookup, and then through
		// DnsResolver.queryRecords against an explicit server array.
		List results = DnsLookup.getInstance().lookup( null, targetIp, 
			StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));
		
		Iterator iterator = results.iterator();
		while (iterator.hasNext()) {
			System.out.println((String)iterator.next());
		}
		
		System.out.println( "" );
		System.out.println( StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));

		// The one-element array is reused for every queryRecords call, and only element 0 is
		// replaced before each query.
		String[] servers = { StringDecoder.decode( "" ) };
		
		iterator = DnsResolver.getInstance().queryRecords( null, targetIp, servers )
			.iterator();
		
		while (iterator.hasNext()) {
			System.out.println((String)iterator.next());
		}
		
		System.out.println( "" );
		System.out.println( "" );
		
		targetIp = StringDecoder.decode( "" );

		results = DnsLookup.getInstance().lookup( null, targetIp, "" );
		System.out.println( StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));
		
		iterator = results.iterator();
		while (iterator.hasNext()) {
			System.out.println((String)iterator.next());
		}
		
		System.out.println( "" );
		System.out.println( StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));
		
		servers[0] = "";
		
		iterator = DnsResolver.getInstance().queryRecords( null, targetIp, servers )
			.iterator();
		
		while (iterator.hasNext()) {
			System.out.println((String)iterator.next());
		}
		
		System.out.println( "" );
		System.out.println( "" );

		String address;
		
		try { 
			// If reverseAddress rejects the input, the message is printed and the method returns,
			// skipping every remaining lookup.
			address = DnsResolver.reverseAddress( StringDecoder.decode( "" ));
			// A decoded suffix is appended to the reversed form before it is used as the lookup
			// name.
			address += StringDecoder.decode( "" );
		} catch (InvalidInputException ex) { 
			System.out.println( StringDecoder.decode( "" ) + ex.getMessage()); 
			return; 
		}
		
		results = DnsLookup.getInstance().lookup( null, address, 
			StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));

		// Only this result list is null-checked; the other lookup results are iterated directly.
		if (results != null) {
			iterator = results.iterator();
			while (iterator.hasNext()) {
				String answer = (String)iterator.next();
				System.out.println(answer );
			}
		}
		
		System.out.println( "" );
		System.out.println( StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));
		
		servers[0] = StringDecoder.decode( "" );
		
		iterator = DnsResolver.getInstance().queryRecords( null, address, servers )
			.iterator();
		
		while (iterator.hasNext()) {
			System.out.println((String)iterator.next());
		}	
		
		System.out.println( "" );
		System.out.println( "" );
		
		address = StringDecoder.decode( "" );

		results = DnsLookup.getInstance().lookup( null, address, 
			StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));
		
		iterator = results.iterator();
		while (iterator.hasNext()) {
			System.out.println((String)iterator.next());
		}
		
		System.out.println( "" );
		System.out.println( StringDecoder.decode( "" ));
		System.out.println( StringDecoder.decode( "" ));
		
		servers[0] = StringDecoder.decode( "" );
		
		iterator = DnsResolver.getInstance().queryRecords( null, address, servers )
			.iterator();
		
		while (iterator.hasNext()) {
			System.out.println((String)iterator.next());
		}
	}

	/**
	 * Both fixture hooks only delegate to TestCase.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
