/*
 * Two JUnit tests against the DIRECTORY provider from ProviderFactory. One looks up a single user
 * and asserts a result, and the other searches and requires at least one entry.
 */
package com.velronia.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.wefmanager.actions.ProviderType;

import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ProviderTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCreate() {

		DirectoryEntry2 entry = null;
		Connector2 service = ProviderFactory.getInstance().getProvider( ProviderType.DIRECTORY );
		// Unlike testList, this call sits outside any try block, so a thrown exception surfaces as
		// a test error rather than a failure with a message.
		entry = service.findUser( StringDecoder.decode(""), "", StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") );
		assertNotNull( entry );
		System.out.println( StringDecoder.decode("") + entry.getName() );

	}

	// Searches a number of accounts and prints each one
	public void testList() {

		List<DirectoryEntry2> list = null;
		Connector2 service = ProviderFactory.getInstance().getProvider( ProviderType.DIRECTORY );
		try{
			list = service.searchUsers( StringDecoder.decode(""), "", "", StringDecoder.decode("") );
			// An empty result fails here, so the printing loop below only runs on a non-empty
			// list.
			assertTrue( list.size() > 0 );
		}catch ( VelroniaException e ) {
			fail ( e.getMessage() );
		}

		for( DirectoryEntry2 entry: list ) {
			System.out.println( entry.getId() + StringDecoder.decode("") + entry.getName() );
		}

	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
