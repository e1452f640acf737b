/*
 * JUnit 3 tests that obtain the ltZimbra connector from the LdapClientFactory singleton and run
 * listUsers and findUser against a live directory. They print what they find and need a server
 * reachable with the hard-coded parameters.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import junit.framework.TestCase;

public class LdapSearchClientTest extends TestCase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testListUsers() {
		LdapConnector connector = LdapClientFactory.getInstance().getConnector(LdapClientFactory.LdapType.ltZimbra);

		try {
			// Bind user and password are empty strings; the test fails if no users come back or if
			// listUsers throws.
			List<LdapUser> list = connector.listUsers(unnamed.M.B(""), "", "", unnamed.M.B(""));
			assertTrue(list.size() > 0);
			for (LdapUser user : list) {
				System.out.println(user.getUserId() + unnamed.M.B("") + user.getDisplayName()); 
			}
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFindUser() {
		LdapConnector connector = LdapClientFactory.getInstance().getConnector(LdapClientFactory.LdapType.ltZimbra);	
		LdapUser user = connector.findUser(unnamed.M.B(""), "", unnamed.M.B(""), unnamed.M.B(""), unnamed.M.B(""));
		// assertNotNull is the only check, so any null result fails the test whatever its cause.
		assertNotNull(user);
		
		System.out.println(unnamed.M.B("") + user.getDisplayName());
	}
}
