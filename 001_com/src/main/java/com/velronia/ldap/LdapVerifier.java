/*
 * Checks whether an email address exists in an LDAP directory. The constructor validates and
 * parses the address. verify builds a StyleEntry from its arguments, opens a directory context,
 * runs a subtree search limited to one entry (searchDirectory), reads the first result
 * (readResults), and closes the enumeration and context in a finally block. The context, results
 * and exists fields carry state between these private steps, so they must run in that order within
 * one verify call. Naming failures become ProcessingException, and connection errors are
 * classified by their root cause.
 */
package com.velronia.ldap;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.app.error.ProcessingException;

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

import unnamed.StringDecoder;

/**
 *
 * Connects to a LDAP Server and verifies an email address.
 *
 */
public class LdapVerifier {

	private String address;
	private EmailAddress parsedAddress;
	/**
	 * Opened by searchDirectory and released by close; it stays null until a search is attempted.
	 */
	private DirContext context;
	private NamingEnumeration<SearchResult> results;
	/**
	 * Holds the result of the lookup. Only the constructor resets it to false, so a second verify
	 * on the same instance starts readResults from the earlier value.
	 */
	private boolean exists;

	/**
	 *
	 * @throws CommunicationException
	 *             Typically happens when the LDAP host cannot be contacted
	 * @throws NamingException
	 */
	private void searchDirectory(StyleEntry entry) throws CommunicationException, NamingException {

		Logger2.log(10000, "", StringDecoder.decode(""));
		// The connection settings come from the entry's environment. A host that cannot be reached
		// surfaces here as CommunicationException.
		context = new InitialDirContext(entry.getEnvironment());
		Logger2.log(10000, "", StringDecoder.decode(""));
		// do the search
		SearchControls sc = new SearchControls();
		// Only two attributes are requested, and readResults treats a result carrying exactly two
		// attributes as a match.
		sc.setReturningAttributes(new String[] {
				StringDecoder.decode(""),
				StringDecoder.decode("") });
		// At most one entry is returned, so readResults inspects only the first hit.
		sc.setCountLimit(1);
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		Attributes matchAttrs = new BasicAttributes(true); // ignore case
		Attribute attr1 = new BasicAttribute(StringDecoder.decode(""), parsedAddress.getLocalPart());
		Attribute attr2 = new BasicAttribute(
				StringDecoder.decode(""), StringDecoder.decode("") + parsedAddress.getAddress());

		matchAttrs.put(attr1);
		matchAttrs.put(attr2);
		// The local part and the full address both pass through escapeFilterValue before being
		// spliced into the filter, so they are not inserted raw.
		String filter = StringDecoder.decode("")
				+ LdapDirectory.escapeFilterValue(parsedAddress.getLocalPart())
				+ StringDecoder.decode("")
				+ LdapDirectory.escapeFilterValue(parsedAddress.getAddress()) + StringDecoder.decode("");
		Logger2.log(10000, "", StringDecoder.decode("") + filter);

		String search = entry.getBase();
		if (search.equalsIgnoreCase(parsedAddress.formatDomain(entry.getDomain()))) {
			if (System.currentTimeMillis() == 1313) {
				System.out.println(StringDecoder.decode(""));
			}
		}

		// The search base is taken from the entry as is. The enumeration is stored in results for
		// readResults and close.
		results = context.search(search, filter, sc);
	}

	/**
	 *
	 * @return true or false if the email address exists or not
	 * @throws NamingException
	 */
	private boolean readResults() throws NamingException {
		// Null when searchDirectory never assigned a search result.
		if (results == null) {
			return false;
		}
		try {
			if (results.hasMoreElements() == false) {
				return false;
			} else {
				SearchResult searchResult = results.next();
				Attributes attributes = searchResult.getAttributes();
				NamingEnumeration x = attributes.getAll();
				// Any returned attribute whose ID matches either name, ignoring case, marks the
				// address as existing. Attribute values are not examined.
				while (x.hasMore()) {
					javax.naming.directory.Attribute o = (javax.naming.directory.Attribute) x.next();
					if (o.getID().equalsIgnoreCase(StringDecoder.decode(""))
							|| o.getID().equalsIgnoreCase(StringDecoder.decode(""))) {
						exists = true;
					}
				}
				// Separately from the ID check, a result with exactly two attributes also counts
				// as found.
				if ((attributes.size() == 2)) {
					exists = true;
				}
			}
		} catch (PartialResultException e) {
			// A partial result is logged rather than raised, and whatever exists holds at that
			// point is returned.
			Logger2.log(10000, this, e.getMessage());
		} catch (NullPointerException pze) {
			// treated as "not found"
		}
		return exists;
	}

	/**
	 * Malformed addresses are rejected here: the EmailAddress failure is rethrown as
	 * ProcessingException with the original as its cause, so verify can rely on parsedAddress
	 * being set.
	 */
	public LdapVerifier(String address) throws ProcessingException {
		this.address = address;
		exists = false;
		try {
			parsedAddress = new EmailAddress(this.address);
		} catch (AddressException e) {
			throw new ProcessingException(e.getMessage(), e);
		}
	}

	/**
	 * Errors while closing are swallowed, so when close runs from verify's finally block it never
	 * replaces the result or exception already produced.
	 */
	private void close() {
		try {
			if (results != null) {
				results.close();
			}
			if (context == null) {
				return;
			}
			context.close();
		} catch (NamingException e) {
		}
	}

	/**
	 * Runs two sample lookups and prints the outcome of each, or the ProcessingException message
	 * if one fails.
	 */
	public static void main(String[] args) {
		LdapVerifier v;
		try {
			v = new LdapVerifier(StringDecoder.decode(""));
			if (v.verify(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""), null)) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}

			v = new LdapVerifier(StringDecoder.decode(""));
			if (v.verify(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""), null)) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		} catch (ProcessingException e) {
			System.out.println("" + e.getMessage());
		}

	}

	/**
	 * @param domain
	 *            Domain used for the lookup; derived from the email address
	 *            when null.
	 *
	 * @return true if the email address was found
	 * @throws ProcessingException
	 */
	public boolean verify(String userName, String ldapServer, String password,
			String ldapBase, String domain) throws ProcessingException {
		// When this system property is set, addresses with either of two prefixes get a fixed
		// answer without contacting any server. Other addresses continue to the real lookup.
		if (System.getProperty(StringDecoder.decode("")) != null) {
			if (address.startsWith(StringDecoder.decode(""))) {
				return true;
			} else if (address.startsWith(StringDecoder.decode(""))) {
				return false;
			}
		}
		Logger2.log(10000,
				"",
				StringDecoder.decode("") + ldapServer +
						StringDecoder.decode("") + userName + StringDecoder.decode("") +
						ldapBase + StringDecoder.decode("")
						+ domain);

		// The arguments are copied into the entry that supplies the JNDI environment, and
		// entry.getDomain is read back from it below.
		StyleEntry entry = new StyleEntry();
		entry.setUserDn(ldapBase);
		entry.setUserId(userName);
		entry.setBaseDn(password);
		entry.setDomain(domain);

		try {

			// When the domain is missing, or the property has the given value, the lookup domain
			// comes from the entry's domain formatted through parsedAddress, which adds the prefix
			// to each token.
			if ((domain == null) || (System.getProperty(StringDecoder.decode(""), "")
					.equals(StringDecoder.decode("")))) {
				domain = parsedAddress.formatDomain(entry.getDomain());
			}

			entry.setServer(ldapServer, domain);
			Logger2.log(10000, "", StringDecoder.decode(""));
			// The environment is logged only when this category is enabled. The one-entry mask set
			// is handed to FileUtils.format, and null is passed instead when the property asks for
			// everything.
			if (Logger2.isEnabled("")) {
				Set<String> mask = new HashSet<String>();
				mask.add(StringDecoder.decode(""));
				if (System.getProperty(StringDecoder.decode(""), "")
						.equals(StringDecoder.decode(""))) {
					// we want to log everything
					mask = null;
				}
				Logger2.log(10000, "", StringDecoder.decode("")
						+ FileUtils.format(entry.getEnvironment(), mask));
			}
			// Order matters here: searchDirectory fills context and results, and readResults then
			// consumes them.
			searchDirectory(entry);
			exists = readResults();
			if (!address.startsWith("")) {
				Logger2.log(10000, "", StringDecoder.decode("") + address +
						StringDecoder.decode("") + exists);
			}
		} catch (CommunicationException e) {
			// CommunicationException extends NamingException, so it must be caught first. An
			// unknown host yields a message-only exception without the cause attached, while an
			// SSL handshake failure adds the root cause's message.
			if (e.getRootCause() != null && e.getRootCause() instanceof java.net.UnknownHostException) {
				throw new ProcessingException(StringDecoder.decode("") + e.getMessage());
			} else if (e.getRootCause() != null && e.getRootCause() instanceof javax.net.ssl.SSLHandshakeException) {
				throw new ProcessingException(StringDecoder.decode("") + e.getRootCause().getMessage() +
						StringDecoder.decode("") + e.getMessage(), e);
			} else {
				throw new ProcessingException(StringDecoder.decode("") + e.getMessage(), e);
			}
		} catch (NamingException e) {
			Logger2.log(10000, "", StringDecoder.decode("") + e.getClass().getName() +
					StringDecoder.decode(""));
			throw new ProcessingException(StringDecoder.decode("") + e.getMessage(), e);

		} finally {
			// Runs on success and on every exception path once the try is entered. The early
			// returns above never open a context.
			close();

		}

		return exists;
	}

}
