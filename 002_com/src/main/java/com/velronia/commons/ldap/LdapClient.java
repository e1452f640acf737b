/*
 * A JNDI directory client that keeps connection settings in an environment table, opens a
 * directory context from it, and runs subtree searches that turn results into entry, contact,
 * group or user objects. Callers set host, principal and password first, then connect, because
 * connect reads the table only at that moment. They then set base DN and filter before each
 * search. All four search methods share one SearchControls object, and each overwrites its
 * returned-attribute list before delegating to LdapSearcher. Each walks every value of every
 * returned attribute and maps matching IDs onto fields of a new result object.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import unnamed.StringDecoder;

/**
 * Simple JNDI based client for searching entries, contacts, groups and users
 * in an LDAP directory.
 */

public class LdapClient {

	/**
	 * Defaults to empty, so a search made before setBaseDn starts from an empty base name.
	 */
	private String baseDn = "";
	private String bindDn;
	private String url;

	/**
	 * Settings handed to InitialDirContext in connect; the setters write into it, so a change
	 * after connect only takes effect on the next connect.
	 */
	private Hashtable<String, String> environment;
	private DirContext context;
	/**
	 * Shared by every search; each search method replaces its returned attributes, so the last
	 * method called decides which attributes the next search asks for.
	 */
	private SearchControls searchControls;
	private String filter;

	public LdapClient() {
		searchControls = new SearchControls();
		environment = new Hashtable<String, String>();

		environment.put(StringDecoder.decode(""), StringDecoder.decode(""));

		environment.put(StringDecoder.decode(""), StringDecoder.decode(""));
		environment.put(StringDecoder.decode(""), "");

		// SUBTREE_SCOPE searches the base entry and everything below it; the time limit is in
		// milliseconds, so each search is given 100 ms.
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchControls.setTimeLimit(100);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Keeps only results whose domain field ends up non-empty. Results without attributes are
	 * skipped entirely. A NamingException while reading ends the loop and returns whatever was
	 * gathered up to that point.
	 */
	public Vector<LdapSearchResult> searchEntries() throws LDAPException {

		searchControls.setReturningAttributes(new String[] { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), "" });

		NamingEnumeration<?> results = null;
		Vector<LdapSearchResult> v = new Vector<LdapSearchResult>();
		try {

			LdapSearcher ls = new LdapSearcher(this, searchControls);
			results = ls.search(baseDn, filter);

			for (; results != null;) {
				if (results.hasMore() == false)
					break;
				SearchResult si = (SearchResult) results.next();

				Attributes attrs = si.getAttributes();

				LdapSearchResult entry = new LdapSearchResult();

				if (attrs != null) {
					for (NamingEnumeration<?> all = attrs.getAll(); all.hasMoreElements();) {
						Attribute atr = (Attribute) all.next();
						String id = atr.getID();
						for (Enumeration<?> e = atr.getAll(); e.hasMoreElements();) {
							// Each value is cast to String, so every returned attribute is
							// expected to hold string values.
							String attrValue = (String) e.nextElement();
							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								// For a multi-valued attribute each later value overwrites this
								// field; only the values list below keeps every value.
								entry.searchBase = attrValue;
							}

							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								entry.rawDn = attrValue;

							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								entry.commonName = attrValue;

							if (id.equalsIgnoreCase("")) {
								entry.domain = attrValue;
							}

							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								entry.values.add(attrValue);
						}
					}

					if (entry.domain != null && entry.domain.length() > 0)
						v.add(entry);
				}
			}
		} catch (NamingException e) {
			// results collected so far are returned
		} catch (LDAPException le) {
			// Rewrapped with the message only, so the original stack trace is not carried over.
			throw new LDAPException(le.getMessage());
		}
		return v;
	}

	public String describeEnvironment() {
		// Lists every entry put into the environment so far, formatted by FileUtils with a null
		// set argument.
		return FileUtils.formatMapEntries((Map) environment, (Set) null);

	}

	public void setPassword(String password) {
		environment.put(StringDecoder.decode(""), password);
	}

	/**
	 * Returns the live table, so callers' edits feed straight into the next connect.
	 */
	public Hashtable<String, String> getEnvironment() {
		return environment;
	}

	public String getBindDn() {
		return bindDn;
	}

	public void setBaseDn(String value) {
		baseDn = value;
	}

	/**
	 * Unlike searchEntries, each result that has attributes is added, even if no field matched.
	 * Several fields go through validateEmail, and a value that fails it is silently dropped
	 * rather than stored.
	 */
	public Vector<DirectoryEntry> searchContacts() throws LDAPException {

		searchControls.setReturningAttributes(new String[] { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""),
				StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
				StringDecoder.decode(""), StringDecoder.decode("") });

		NamingEnumeration<?> results = null;
		Vector<DirectoryEntry> v = new Vector<DirectoryEntry>();
		try {

			LdapSearcher ls = new LdapSearcher(this, searchControls);
			results = ls.search(baseDn, filter);

			for (; results != null;) {
				if (results.hasMore() == false)
					break;
				SearchResult si = (SearchResult) results.next();

				Attributes attrs = si.getAttributes();

				DirectoryEntry entry = new DirectoryEntry();

				if (attrs != null) {
					for (NamingEnumeration<?> all = attrs.getAll(); all.hasMoreElements();) {
						Attribute atr = (Attribute) all.next();
						String id = atr.getID();

						for (Enumeration<?> e = atr.getAll(); e.hasMoreElements();) {
							String attrValue = (String) e.nextElement();
							String validated;

							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								entry.setUid(attrValue);

							if (id.equalsIgnoreCase(StringDecoder.decode("")) && (validated = validateEmail(attrValue)) != null)
								entry.addGroup(validated);

							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								entry.setName(attrValue);

							if (id.equalsIgnoreCase(""))
								entry.setLocation(attrValue);

							if (id.equalsIgnoreCase(StringDecoder.decode("")) && (validated = validateEmail(attrValue)) != null)
								entry.setType(validated);

							if (id.equalsIgnoreCase(StringDecoder.decode("")) && (validated = validateEmail(attrValue)) != null)
								entry.setDn(validated);

							if (id.equalsIgnoreCase(StringDecoder.decode("")) && (validated = validateEmail(attrValue)) != null)
								entry.setPhone(validated);

							if (id.equalsIgnoreCase(StringDecoder.decode("")) && (validated = validateEmail(attrValue)) != null)
								entry.setEmail(validated);

							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								entry.setDepartment(attrValue);

							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								entry.addAttribute(attrValue);

							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								entry.setDisplayName(attrValue);

							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								entry.setDescription(attrValue);

						}
					}
					// Added even when every attribute was rejected, giving an entry with no fields
					// set.
					v.add(entry);
				}
			}
		} catch (NamingException e) {
			// results collected so far are returned
		} catch (LDAPException le) {
			throw new LDAPException(le.getMessage());
		}
		return v;
	}

	public void close() throws LDAPException {
		try {
			// Requires a prior successful connect, since context is only assigned there.
			context.close();
		} catch (NamingException ne) {
			throw new LDAPException(ne.getMessage());
		}
	}

	/**
	 * Normalises the given string and checks that it is a well formed RFC822
	 * style email address.
	 * 
	 * @param newCitation
	 *            value to be validated
	 * @return the lower-cased address, or null if it is not valid
	 */
	private String validateEmail(String newCitation) {
		// Blank or whitespace-only input is rejected early; the trimmed form is used only for this
		// test, and the returned string keeps any surrounding spaces.
		if (newCitation == null || newCitation.trim().length() == 0)
			return null;

		newCitation = newCitation.toLowerCase();

		// When the lowercased value begins with the decoded prefix, everything up to and including
		// the first occurrence of the decoded marker is cut off; the +1 skips exactly one
		// character past the index.
		if (newCitation.startsWith(StringDecoder.decode("")))
			newCitation = newCitation.substring(newCitation.indexOf(StringDecoder.decode("")) + 1);

		try {
			// The true flag asks InternetAddress for strict parsing; any AddressException makes
			// the method return null.
			InternetAddress.parse(newCitation, true);

			// require at least two tokens in addition to the strict parse
			StringTokenizer st = new StringTokenizer(newCitation, StringDecoder.decode(""));
			// Beyond the strict parse, the value must split into at least two tokens on the
			// decoded delimiters, or it is rejected through the same catch.
			if (st.countTokens() < 2) {
				throw new AddressException();
			}

		} catch (AddressException ae) {
			return null;
		}

		return newCitation;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getFilter() {
		return filter;
	}

	public String getBaseDn() {
		return baseDn;
	}

	public void connect() throws LDAPException {
		try {
			// Builds the context from the environment as it stands now; a failure is reported
			// through LDAPException with the exception's toString text.
			context = new InitialDirContext(environment);
		} catch (NamingException ne) {
			throw new LDAPException(ne.toString());
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * A null host is ignored and leaves the environment unchanged.
	 */
	public void setHost(String host) {
		if (host == null)
			return;

		// When the host ends with the decoded suffix, the socket factory setting is added only if
		// the system property still has the expected value. The property is then changed for the
		// whole JVM, so later clients in the same process see the new value.
		if (host.endsWith(StringDecoder.decode(""))) {
			environment.put(StringDecoder.decode(""), "" + host);
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				environment.put(StringDecoder.decode(""), MySSLSocketFactory.class.getName());
				System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} else
			environment.put(StringDecoder.decode(""), "" + host);
	}

	/**
	 * Maps two attributes onto value and label; with several values the last one read wins. Every
	 * result with attributes is added.
	 */
	public Vector<LdapEntry> searchGroups() throws LDAPException {

		searchControls.setReturningAttributes(new String[] { "", StringDecoder.decode("") });

		NamingEnumeration<?> results = null;
		Vector<LdapEntry> v = new Vector<LdapEntry>();
		try {
			LdapSearcher ls = new LdapSearcher(this, searchControls);
			results = ls.search(baseDn, filter);

			for (; results != null;) {
				if (results.hasMore() == false)
					break;
				// Get next search result
				SearchResult si = (SearchResult) results.next();

				Attributes attrs = si.getAttributes();

				LdapEntry entry = new LdapEntry();

				if (attrs != null) {
					for (NamingEnumeration<?> all = attrs.getAll(); all.hasMoreElements();) {
						Attribute atr = (Attribute) all.next();
						String id = atr.getID();
						for (Enumeration<?> e = atr.getAll(); e.hasMoreElements();) {
							String attrValue = (String) e.nextElement();
							if (id.equalsIgnoreCase("")) {
								entry.setValue(attrValue);
							}

							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.setLabel(attrValue);
							}

						}
					}
					v.add(entry);
				}
			}
		} catch (NamingException e) {
			// results collected so far are returned
		} catch (LDAPException le) {
			throw new LDAPException(le.getMessage());
		}
		return v;
	}

	/**
	 * Stores the type argument in the environment under the decoded key.
	 */
	public void setPrincipal(String type, String principal) {
		environment.put(StringDecoder.decode(""), type);
	}

	/**
	 * Manual test entry point for this class.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Manual run: connects, searches entries and prints them, then runs a user search under a
		// second base DN.
		LdapClient lc = new LdapClient();
		lc.setHost(StringDecoder.decode(""));
		lc.setPrincipal(StringDecoder.decode(""), "");
		lc.setPassword("");
		try {
			lc.connect();
			lc.setFilter(StringDecoder.decode(""));
			lc.setBaseDn("");
			Vector v = lc.searchEntries();

			int n = 0;
			System.out.println(StringDecoder.decode("") + v.size());
			while (n < v.size()) {
				System.out.println(StringDecoder.decode("") + v.get(n++));
			}


			lc.setBaseDn(StringDecoder.decode(""));
			List<LdapUser> users = lc.searchUsers();
			for (n = 0; n < v.size(); n++) {
				System.out.println(StringDecoder.decode("") + v.get(n));
				System.out.println(StringDecoder.decode("") + (users.get(n)).isPrimary());
				System.out.println(StringDecoder.decode("") + (users.get(n)).extractSegment());
			}

		} catch (LDAPException le) {
			le.printStackTrace();
		}

	}

	/**
	 * Collects users into an ArrayList. A user is added only if at least one of mail, display name
	 * or user ID was filled. Invalid alias values are dropped through validateEmail.
	 */
	public List<LdapUser> searchUsers() throws LDAPException {

		searchControls.setReturningAttributes(new String[] { StringDecoder.decode(""), "", "", "", StringDecoder.decode(""),
				StringDecoder.decode(""), StringDecoder.decode("") });

		NamingEnumeration<?> results = null;


		List<LdapUser> v = new ArrayList<LdapUser>();
		try {

			LdapSearcher ls = new LdapSearcher(this, searchControls);
			results = ls.search(baseDn, filter);

			for (; results != null;) {
				if (results.hasMore() == false)
					break;
				SearchResult si = (SearchResult) results.next();

				Attributes attrs = si.getAttributes();

				LdapUser entry = new LdapUser();

				if (attrs != null) {
					for (NamingEnumeration<?> all = attrs.getAll(); all.hasMoreElements();) {
						Attribute atr = (Attribute) all.next();
						String id = atr.getID();


						for (Enumeration<?> e = atr.getAll(); e.hasMoreElements();) {
							String attrValue = (String) e.nextElement();

							if (id.equalsIgnoreCase("")) {
								entry.mail = (attrValue);
							}

							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.userId = (attrValue);
							}

							if (id.equalsIgnoreCase("")) {
								entry.displayName = (attrValue);
							}

							if (id.equalsIgnoreCase(StringDecoder.decode("")) && attrValue != null && !attrValue.isEmpty()) {
								try {


									String s = attrValue.toString();
									// The value is split on the decoded separator. Each piece
									// whose lowercase form starts with the decoded prefix loses
									// its first three characters and is trimmed; a ten-character
									// piece, for example, keeps seven characters before trimming.
									String[] groups = s.split(StringDecoder.decode(""));

									for (String group : groups) {
										if (group.toLowerCase().startsWith(StringDecoder.decode("")))
											entry.addGroup(group.substring(3).trim());
									}
								} catch (Throwable t) {
									// Any Throwable from parsing is logged at level 40000 and the
									// search continues with the next value.
									LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
								}
							}

							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.addAddress(attrValue);
							}

							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.setGivenName(attrValue);
							}

							// attrValue is replaced by the validated form here; this is the last
							// check in the loop, so no later test sees the changed value.
							if (id.equalsIgnoreCase(StringDecoder.decode("")) && (attrValue = validateEmail(attrValue)) != null) {
								entry.addAlias(attrValue);
							}

						}
					}

					if (entry.mail != null || entry.displayName != null || entry.userId != null)
						v.add(entry);
				}
			}
		} catch (NamingException e) {
			// results collected so far are returned
		} catch (LDAPException le) {
			// Rewrapped with the message only, as in the other search methods.
			throw new LDAPException(le.getMessage());
		}
		return v;
	}

	public void setBindDn(String value) {
		bindDn = value;
	}
}
