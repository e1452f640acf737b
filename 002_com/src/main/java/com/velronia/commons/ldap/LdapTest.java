/*
 * Exercises LdapConnector instances from LdapClientFactory for three directory types: Exchange,
 * Generic and ApacheDS. Each braced block gets a connector for its type and runs some of findUser,
 * authenticate, listUsers and listUserGroups against a URL, asserting non-null or true results. It
 * prints user and group fields to standard output for inspection. The blocks run in sequence
 * inside one try, so the first VelroniaException ends the whole test as a failure.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class LdapTest extends TestCase{
	
	/**
	 * tests a bunch of LDAP operations 
	 */
	public void testLdapOperations(){
		// One try around all blocks means a VelroniaException in any block skips every later block
		// instead of being reported per block.
		try{
			StringDecoder.decode("") ;
			// ldapUrl serves both the Exchange block and the first Generic block, while apacheUrl
			// serves only the ApacheDS block.
			String ldapUrl = StringDecoder.decode("") ;
			String apacheUrl = StringDecoder.decode("") ;
			
			// -- Exchange
			{
				String exchangeUrl = ldapUrl;
				LdapConnector lc = LdapClientFactory.getInstance().getConnector( LdapClientFactory.LdapType.ltExchange ) ;
				
				assertNotNull( lc.listUserGroups( exchangeUrl ) ) ;
				// System.setProperty is JVM-wide, so the value stays visible to every later call
				// in this JVM until it is overwritten by the next setProperty.
				System.setProperty( StringDecoder.decode(""), StringDecoder.decode("")) ;
				assertNotNull( lc.findUser( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), exchangeUrl, StringDecoder.decode("") ) ) ;
				System.setProperty( StringDecoder.decode(""), "" ) ;
				
				// Two authenticate calls against the same URL must both return true for the test
				// to pass.
				assertTrue( lc.authenticate( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), exchangeUrl, StringDecoder.decode("") ));
				assertTrue( lc.authenticate( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), exchangeUrl, StringDecoder.decode("") ));
			}
			
			// -- Generic
			{
				String url = ldapUrl;
				LdapConnector lc = LdapClientFactory.getInstance().getConnector( LdapClientFactory.LdapType.ltGeneric ) ;
				((LdapCommunication)lc).configure( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") ) ;
				
				LdapUser lu = lc.findUser( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), url, StringDecoder.decode("") );
				assertNotNull( lu ) ;
				System.out.println( StringDecoder.decode("") ) ;
				System.out.println( StringDecoder.decode("") ) ;
				System.out.println( lu.getGivenName() + StringDecoder.decode("") + lu.getLastName() ) ;

				
				// listUsers returns a raw List, so each element is cast to LdapUser below, and any
				// other element type throws ClassCastException.
				List v = lc.listUsers( url, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") )  ;
				System.out.println(StringDecoder.decode("")) ;
				System.out.println(StringDecoder.decode("")) ;
				for (Iterator iterator = v.iterator(); iterator.hasNext();) {
					LdapUser ldpu = (LdapUser) iterator.next();
					System.out.println(ldpu.getDn()+StringDecoder.decode("")+ldpu.getGivenName()+StringDecoder.decode("")+ldpu.getLastName());
				}
				System.out.println(StringDecoder.decode("")) ;
			}

			// -- Generic
			{
				// This Generic block skips configure and uses its own URL rather than ldapUrl.
				LdapConnector lc = LdapClientFactory.getInstance().getConnector( LdapClientFactory.LdapType.ltGeneric ) ;
				
				String url = StringDecoder.decode("");
				LdapUser lu = lc.findUser( StringDecoder.decode(""), StringDecoder.decode(""), "", url, StringDecoder.decode("") );
				assertNotNull( lu ) ;
				assertTrue( lc.authenticate( StringDecoder.decode(""), "", StringDecoder.decode(""), StringDecoder.decode(""), url, StringDecoder.decode("") ) );
				System.out.println( StringDecoder.decode("") ) ;
				System.out.println( StringDecoder.decode("") ) ;
				System.out.println( lu.getGivenName() + StringDecoder.decode("") + lu.getLastName() ) ;
				System.out.println( StringDecoder.decode("") ) ;
			}
	
			
			// -- ApacheDS
			{
				String url = apacheUrl;
				LdapConnector lc = LdapClientFactory.getInstance().getConnector( LdapClientFactory.LdapType.ltApacheDS ) ;
				List v = lc.listUsers( url, "", "", StringDecoder.decode("") ); 
				
				// An empty user list fails here, before findUser or group listing run.
				assertTrue( v.size() > 0 ) ;
				System.out.println( StringDecoder.decode("")) ;
				System.out.println( StringDecoder.decode("")) ;
				for (Iterator iterator = v.iterator(); iterator.hasNext();) {
					LdapUser ldpu = (LdapUser) iterator.next();
					System.out.println(ldpu.getDn()+StringDecoder.decode("")+ldpu.getGivenName()+StringDecoder.decode("")+ldpu.getLastName());
				}
				
				// authenticate a user 
				assertNotNull( lc.findUser( StringDecoder.decode(""), "", "", url, StringDecoder.decode("") ) );
	
				String groupUrl = apacheUrl;
				// The groups are read as a raw List and cast to String while printing.
				List g = lc.listUserGroups( apacheUrl );
				List groups = g;
				assertNotNull( groups ) ;
				System.out.println( StringDecoder.decode("") + groupUrl ) ;
				for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
					String group = (String) iterator.next();
					System.out.println( group ) ;
				}
				System.out.println(StringDecoder.decode("")) ;
			}
		
		}catch(VelroniaException e){
			// fail turns the checked exception into an assertion failure that carries the
			// exception's message.
			fail(e.getMessage());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
