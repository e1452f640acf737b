/*
 * Holds one LDAP context and fixed search controls so callers can run repeated searches by filter
 * and base alone. The constructor opens the context from the client environment, first logging
 * that environment at debug level with one key masked unless a system property disables masking. A
 * NamingException, at construction or search, is rethrown as LDAPException carrying only its
 * toString text.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LdapSearcher {
	private SearchControls controls;

	private LdapContext context;

	public LdapSearcher(LdapClient ldap, SearchControls controls) throws LDAPException {
		try {
			if (LoggingFW.isDebugEnabled("LdapCommunication")) { //$NON-NLS-1$
				Set<String> protectKeys = new HashSet<String>();
				protectKeys.add(unnamed.M.B(""));

				// Masking can be turned off by a system property
				String plainTextWarrant = System.getProperty(unnamed.M.B(""), "false"); //$NON-NLS-1$ //$NON-NLS-2$
				if (plainTextWarrant.equals(unnamed.M.B(""))) { //$NON-NLS-1$
					protectKeys = null;
				}

				LoggingFW.log(10000, "LdapCommunication", unnamed.M.B("") + FileUtils.formatMapEntries(ldap.getEnvironment(), protectKeys)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			this.controls = controls;

			context = new InitialLdapContext(ldap.getEnvironment(), null);
		} catch (NamingException ne) {
			throw new LDAPException(ne.toString());
		}
	}

	public NamingEnumeration<SearchResult> search(String filter, String searchBase) throws LDAPException {
		try {
			// The JNDI call takes the base first and the filter second, the reverse of this
			// method's parameters.
			return context.search(searchBase, filter, controls);
		} catch (NamingException ne) {
			throw new LDAPException(ne.toString());
		}
	}
}
