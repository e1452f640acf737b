/*
 * Exercises the directory providers from ProviderFactory end to end in one JUnit test, switching
 * between the DEFAULT, LDAP2 and LIST provider types and checking that listing, lookup,
 * containment and search calls return non-null or non-empty results. The calls run in a fixed
 * order and share the mutable variables base, directory, list and entry, so each block depends on
 * what the blocks before it assigned. Several blocks set JVM-wide system properties before
 * querying, and these stay set for the rest of the JVM's life.
 */
package com.velronia.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.wefmanager.actions.ProviderType;

import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ClientSmokeTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Any VelroniaException from any step ends the whole sequence through the single catch at the
	 * bottom, so later blocks do not run once an earlier one fails.
	 */
	public void testLookup() {

		try{

			StringDecoder.decode("");
            String pw = StringDecoder.decode("");
            String domain = StringDecoder.decode("");

            // ====================================================================================

            String base = pw;
            // The first round uses the DEFAULT provider type with base taken from the second
            // decoded value, which is also reused later as the base for the LDAP2 round.
            Connector2 directory = ProviderFactory.getInstance().getProvider( ProviderType.DEFAULT);

            List list = directory.listAllNames( base );
            assertNotNull ( list );

            // ====================================================================================

            System.setProperty( StringDecoder.decode("") , StringDecoder.decode("")  );
            // The system property set on the line above is read by nothing shown here, so it only
            // matters if the provider consults it during findUser.
            assertNotNull ( directory.findUser( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), base , StringDecoder.decode("") ) );

            // ====================================================================================

            System.setProperty(StringDecoder.decode(""), "");
            boolean exists;

            // The result is kept in exists only as a side effect of the assertion, and the same
            // call is repeated in the next block.
            assertTrue ( exists = directory.containsUser( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), base, StringDecoder.decode("")) );

            // ====================================================================================

            assertTrue ( exists = directory.containsUser( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), base, StringDecoder.decode("")) );

            // ====================================================================================

            base = pw;
            // The LDAP2 provider must be cast to LdapDirectory2 and configured before use, because
            // configure is not part of the Connector2 type held in directory.
            directory = ProviderFactory.getInstance().getProvider( ProviderType.LDAP2);
			((LdapDirectory2)directory).configure( StringDecoder.decode("") , StringDecoder.decode("") , StringDecoder.decode(""));

			DirectoryEntry2 entry;
			assertNotNull (  entry = directory.findUser(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), base, StringDecoder.decode("") ) );

            System.out.println( StringDecoder.decode(""));
            System.out.println( StringDecoder.decode(""));
            System.out.println( entry.getName() + StringDecoder.decode("") + entry.getEmail() );

            // ====================================================================================

            list = directory.searchUsers(base, StringDecoder.decode("") , StringDecoder.decode("") , StringDecoder.decode("")  );

            System.out.println( StringDecoder.decode(""));
            System.out.println( StringDecoder.decode(""));
            // The raw List returned by searchUsers is cast unchecked, so a non-DirectoryEntry2
            // element would fail here with ClassCastException rather than in the provider.
            for( DirectoryEntry2 e : (List<DirectoryEntry2>)list) {
            	System.out.println( e.getId() + StringDecoder.decode("") + e.getName() + StringDecoder.decode("") + e.getEmail() );
            }

            // ====================================================================================

            System.out.println( StringDecoder.decode(""));
			// The LDAP2 provider is requested again but not configured this time, and base
			// switches to a different decoded value for this block.
			directory = ProviderFactory.getInstance().getProvider( ProviderType.LDAP2);
			base = StringDecoder.decode("");
			// An empty string is passed as the third argument here, while containsUser below gets
			// an empty string in its second position instead.
			assertNotNull ( entry = directory.findUser( StringDecoder.decode(""), StringDecoder.decode(""), "", base, StringDecoder.decode("")  ));
			boolean exists2 ;
			assertTrue ( exists2 = directory.containsUser(StringDecoder.decode(""), "", StringDecoder.decode(""), StringDecoder.decode("") , base, StringDecoder.decode("")) );

            System.out.println( StringDecoder.decode(""));
            System.out.println( StringDecoder.decode(""));
            System.out.println( entry.getName() + StringDecoder.decode("") + entry.getEmail() );
            System.out.println( StringDecoder.decode("") );

            // ====================================================================================

            base = domain;
            directory = ProviderFactory.getInstance().getProvider( ProviderType.LIST);
            // The LIST provider uses domain as its base, and the assertion requires at least one
            // match, not just a non-null list.
            assertTrue( (list = directory.searchUsers(base, "", "", StringDecoder.decode(""))).size() > 0 );

            System.out.println( StringDecoder.decode(""));
            System.out.println( StringDecoder.decode(""));
            for( DirectoryEntry2 e : (List<DirectoryEntry2>)list) {
            	System.out.println( e.getId() + StringDecoder.decode("") + e.getName() + StringDecoder.decode("") + e.getEmail() );
            }

            assertNotNull ( directory.findUser(StringDecoder.decode(""), "", "", base, StringDecoder.decode("") ) );

            // ====================================================================================

            list = directory.listAllNames(base);
            assertNotNull ( list );

            System.out.println( StringDecoder.decode("") + base );
            for( String u : (List<String>)list) {
            	System.out.println( u );
            }
            System.out.println( StringDecoder.decode(""));

            // ====================================================================================


        } catch ( VelroniaException e ) {
            // The exception message becomes the test failure message, so a null message gives a
            // failure with no text.
            fail( e.getMessage() );
		}

	}

}
