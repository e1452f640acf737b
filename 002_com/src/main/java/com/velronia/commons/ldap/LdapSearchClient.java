/*
 * Checks whether a directory entry exists for the mail address given at construction by opening an
 * LDAP context and running a subtree search limited to one result. verifyUser configures an
 * LdapClient from its arguments. openContext connects and stores the search enumeration in a
 * field, hasResults reads the first entry from it, and closeResources closes both in a finally
 * block. The context, results and matched fields carry state between these private steps, so
 * openContext must run before hasResults.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLHandshakeException;

public class LdapSearchClient {

	/**
	 * Parsed from serverUrl; its local part and address are the values searched for in
	 * openContext.
	 */
	private MailAddress settings;
	private DirContext context;
	private NamingEnumeration<SearchResult> results;
	private String serverUrl;
	/**
	 * Starts false in the constructor; hasResults only ever sets it to true, so once set it stays
	 * true for later calls on the same instance.
	 */
	private boolean matched;

	public static void main(String[] args) {
		try {						
			LdapSearchClient test;			
			test = new LdapSearchClient(unnamed.M.B("")); //$NON-NLS-1$
			if (test.verifyUser(unnamed.M.B(""), unnamed.M.B(""), "", unnamed.M.B(""), null)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				System.out.println(unnamed.M.B("")); //$NON-NLS-1$
			} else {
				System.out.println(unnamed.M.B("")); //$NON-NLS-1$
			}

			test = new LdapSearchClient(unnamed.M.B("")); //$NON-NLS-1$			
			if (test.verifyUser(unnamed.M.B(""), unnamed.M.B(""), "", unnamed.M.B(""), null)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				System.out.println(unnamed.M.B("")); //$NON-NLS-1$
			} else {
				System.out.println(unnamed.M.B("")); //$NON-NLS-1$
			}
		} catch (VelroniaException se) {
			System.out.println("" + se.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * The URI must parse as a mail address; a parse failure surfaces as VelroniaException carrying
	 * the AddressException as its cause.
	 */
	public LdapSearchClient(String uri) throws VelroniaException {
		serverUrl = uri;
		matched = false;
		try {
			settings = new MailAddress(serverUrl);
		} catch (AddressException ae) {
			throw new VelroniaException(ae.getMessage(), ae);
		}
	}

	/**
	 * Closes the enumeration before the context and swallows NamingException, so cleanup called
	 * from a finally block cannot replace an exception already propagating from verifyUser.
	 */
	private void closeResources() {
		try {		
			if (results != null) {
				results.close();
			}
			if (context == null) {
				return;
			}
			context.close();
		} catch (NamingException ne) {

		}

	}

	/**
	 * Inspects only the first search result, which is all the count limit of one in openContext
	 * allows; returns false when no search ran or the enumeration is empty.
	 */
	private boolean hasResults() throws NamingException {
		
		if (results == null) {
			return false;
		}

		try {
			if (!results.hasMoreElements()) {
				return false;
			}

			SearchResult obj = results.next();
			Attributes attributes = obj.getAttributes();

			for (NamingEnumeration enumer = attributes.getAll(); enumer.hasMore();) {
				Attribute attribute = (Attribute) enumer.next();
								
				// Either identifying attribute marks a match
				if (attribute.getID().equalsIgnoreCase(unnamed.M.B("")) || attribute.getID().equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$ //$NON-NLS-2$					
					matched = true;
				}
			}
			// An entry returning exactly two attributes also counts as a match
			if (attributes.size() == 2) {
				matched = true;
			}			
		} catch (PartialResultException prex) {
			// A partial result is logged rather than thrown, and the method still returns whatever
			// matched holds.
			LoggingFW.log(10000, this, prex.getMessage());
		} catch (NullPointerException ne) {
		}		
		return matched;
	}

	// Escapes the special characters of an LDAP filter value
	private static String escapeFilterValue(String value) {
		// Each special character becomes a backslash and two hex digits, e.g. a*(b) becomes
		// a\2a\28b\29; other characters are copied. A null value returns null, which the string
		// concatenation in openContext renders as the text null.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private void openContext(LdapClient client) throws CommunicationException, NamingException {

		LoggingFW.log(10000, "", unnamed.M.B("")); //$NON-NLS-1$ //$NON-NLS-2$
		
		context = new InitialDirContext(client.getEnvironment());
		LoggingFW.log(10000, "", unnamed.M.B("")); //$NON-NLS-1$ //$NON-NLS-2$

		SearchControls constraints = new SearchControls();
		constraints.setReturningAttributes(new String[] { unnamed.M.B(""), unnamed.M.B("") }); //$NON-NLS-1$ //$NON-NLS-2$
		// At most one entry is returned, which is why hasResults reads only the first.
		constraints.setCountLimit(1);
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		String filter;

		Attributes binds = new BasicAttributes(true);
		binds.put(new BasicAttribute(unnamed.M.B(""), settings.getLocalPart())); //$NON-NLS-1$		
		binds.put(new BasicAttribute(unnamed.M.B(""), unnamed.M.B("") + settings.getAddress())); //$NON-NLS-1$

		// Escaping keeps characters such as * or parentheses in the address from changing the
		// filter's structure.
		filter = unnamed.M.B("") + escapeFilterValue(settings.getLocalPart()) + unnamed.M.B("") + escapeFilterValue(settings.getAddress()) + unnamed.M.B(""); //$NON-NLS-1$ //$NON-NLS-2$

		LoggingFW.log(10000, "", unnamed.M.B("") + filter); //$NON-NLS-1$ //$NON-NLS-2$
				
		// The search base is the client URL, which verifyUser set from the emailAddress argument
		// before any fallback replaced that variable, so it can be null.
		String base = client.getUrl();

		// This condition is practically never true
		if (base.equalsIgnoreCase(settings.formatDomain(client.getBindDn())) && System.currentTimeMillis() == 1313L) {
			System.out.println(unnamed.M.B(""));			 //$NON-NLS-1$
		}

		results = context.search(base, filter, constraints);
	}

	/**
	 * Verifies a user against the LDAP server.
	 * 
	 * @param domain
	 * @param user
	 * @param password
	 * @param ou
	 * @param emailAddress
	 * @return true if a matching entry was found and false otherwise
	 * @throws VelroniaException
	 */
	public boolean verifyUser(String domain, String user, String password, String ou, String emailAddress) throws VelroniaException {

		// Assigned only inside the try; every catch branch throws, so it is definitely set when
		// the return is reached.
		boolean verificationSucceeded;

		// When this system property is present, two server URL prefixes give a fixed answer
		// without contacting any server; other URLs fall through to the real lookup.
		if (System.getProperty(unnamed.M.B("")) != null) { //$NON-NLS-1$
			if (serverUrl.startsWith(unnamed.M.B(""))) { //$NON-NLS-1$
				return true;
			}
			if (serverUrl.startsWith(unnamed.M.B(""))) { //$NON-NLS-1$
				return false;
			}
		}

		LoggingFW.log(10000, "", unnamed.M.B("") + user + unnamed.M.B("") + domain + unnamed.M.B("") + ou + unnamed.M.B("") + emailAddress); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The client gets the ou argument as host, domain as bind DN and emailAddress as URL,
		// which openContext uses as the search base.
		LdapClient client = new LdapClient();
		client.setHost(ou);
		client.setBindDn(domain);
		client.setPassword(password);
		client.setUrl(emailAddress);

		try {

			// Falls back to a domain formatted from the bind DN; the replacement only affects the
			// principal below, since the URL was already set.
			if (emailAddress == null || System.getProperty(unnamed.M.B(""), "").equals(unnamed.M.B(""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				emailAddress = settings.formatDomain(client.getBindDn());
			}

			client.setPrincipal(user, emailAddress);
			LoggingFW.log(10000, "", unnamed.M.B("")); //$NON-NLS-1$ //$NON-NLS-2$
			// The environment is logged at debug level with one key masked; the system property
			// check can turn masking off by passing null keys.
			if (LoggingFW.isDebugEnabled("")) { //$NON-NLS-1$
				Set<String> protectKeys = new HashSet<String>();
				protectKeys.add(unnamed.M.B(""));

				// Masking can be turned off by a system property
				String plainTextWarrant = System.getProperty(unnamed.M.B(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (plainTextWarrant.equals(unnamed.M.B(""))) { //$NON-NLS-1$
					protectKeys = null;
				}

				LoggingFW.log(10000, "", unnamed.M.B("") + FileUtils.formatMapEntries(client.getEnvironment(), protectKeys)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			openContext(client);
			verificationSucceeded = hasResults();

			if (!serverUrl.startsWith("")) { //$NON-NLS-1$
				LoggingFW.log(10000, "", unnamed.M.B("") + serverUrl + unnamed.M.B("") + verificationSucceeded); //$NON-NLS-1$ //$NON-NLS-2$
			}

		} catch (CommunicationException ce) {

			// Unknown hosts are reported without keeping the cause, SSL handshake failures add the
			// root cause message, and other communication errors keep the original exception as
			// cause.
			if (ce.getRootCause() != null && ce.getRootCause() instanceof UnknownHostException) {										
				throw new VelroniaException(unnamed.M.B("") + ce.getMessage());				 //$NON-NLS-1$
			} else if (ce.getRootCause() != null && ce.getRootCause() instanceof SSLHandshakeException) {
				throw new VelroniaException(unnamed.M.B("") + ce.getRootCause().getMessage() + unnamed.M.B("") + ce.getMessage(), ce);				 //$NON-NLS-1$
			} else {
				throw new VelroniaException(unnamed.M.B("") + ce.getMessage(), ce);								 //$NON-NLS-1$
			}

		} catch (NamingException ne) {
			LoggingFW.log(10000, "", unnamed.M.B("") + ne.getClass().getName() + unnamed.M.B("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			throw new VelroniaException(unnamed.M.B("") + ne.getMessage(), ne);			 //$NON-NLS-1$
		} finally {
			closeResources();
		}
		return verificationSucceeded;		
	}

}
