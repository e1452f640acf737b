/*
 * Opens an LdapContext from an LdapQuery's environment table and runs searches with the
 * SearchControls given at construction. LdapQuery builds one of these for each search, so each
 * search gets its own context.
 */
package com.velronia.ldap;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import unnamed.StringDecoder;

public class LdapSearcher {

	private LdapContext ldapContext;
	private SearchControls controls;

	public LdapSearcher(LdapQuery query, SearchControls controls) throws LdapException {
		try {
			// The environment is logged at level 10000 only when the LdapCommunication category is
			// enabled. A system property can replace the one-entry set with null before
			// FileUtils.toLogString sees it.
			if (Logger2.isEnabled(Connector2.LOG_CATEGORY)) {
				Set<String> set = new HashSet<String>();
				set.add(StringDecoder.decode(""));

				if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
					set = null;
				}

				Logger2.log(10000, Connector2.LOG_CATEGORY,
						StringDecoder.decode("")
								+ FileUtils.toLogString(query.getEnvironment(), set));
			}
			this.controls = controls;
			ldapContext = new InitialLdapContext(query.getEnvironment(), null);
		} catch (NamingException e) {
			throw new LdapException(e.toString());
		}
	}

	/**
	 * The second argument is used as the name to search under and the first as the filter, which
	 * fits LdapQuery's call search(filter, searchBase).
	 */
	public NamingEnumeration<SearchResult> search(String searchFilter, String filter)
			throws LdapException {
		try {
			return ldapContext.search(filter, searchFilter, controls);
		} catch (NamingException e) {
			throw new LdapException(e.toString());
		}
	}

}
