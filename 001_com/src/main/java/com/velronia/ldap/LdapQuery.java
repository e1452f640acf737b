/*
 * Builds a JNDI environment, then runs subtree searches under a search base with a filter and
 * turns each result's attributes into LdapContact, DirectoryEntry, LdapGroup or DirectoryEntry2
 * objects. Set the URL, authentication, search base and filter before searching, because every
 * search reads the shared environment table and filter field. Each search method first overwrites
 * the returning attributes on the one shared SearchControls, then opens a fresh LdapSearcher, so
 * searching does not go through connect; connect and disconnect manage a separate DirContext.
 * Attribute values are matched to setters by case-insensitive ID, and for single-valued fields the
 * last value read wins.
 */
package com.velronia.ldap;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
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
 * Finds directory entries from an LDAP directory.
 */
public class LdapQuery {
	private String principal;
	private String password;
	private String searchBase;
	/**
	 * Shared by all search methods; each call replaces its returning attributes, and that list
	 * stays in place until the next search sets its own.
	 */
	private SearchControls searchControls;
	private DirContext context;
	/**
	 * Passed as is to InitialDirContext in connect and to every LdapSearcher, so entries put here
	 * apply to all later connections.
	 */
	private Hashtable<String, String> environment;
	/**
	 * Empty until setFilter is called; every search method passes it to LdapSearcher.search.
	 */
	private String filter = "";


	/**
	 * Seeds three fixed environment entries and limits each search to the whole subtree below the
	 * base, with a time limit of 100 milliseconds.
	 */
	public LdapQuery () {
		searchControls = new SearchControls();
		environment = new Hashtable<String, String>();
		environment.put(StringDecoder.decode(""), StringDecoder.decode(""));
		environment.put(StringDecoder.decode(""), StringDecoder.decode(""));
		environment.put(StringDecoder.decode(""), "");
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchControls.setTimeLimit(100);
	}
	/**
	 * A null URL leaves the environment untouched. The URL's suffix chooses which environment
	 * entry receives it. In the suffix branch, when a system property still holds its default, the
	 * class name of LdapConnectionFactory is also put into the environment and that property is
	 * then set.
	 */
	public void setUrl (String url) {
		if (url == null) return;
		if (url.endsWith(StringDecoder.decode(""))) {
			environment.put (StringDecoder.decode(""), "" + url);
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				environment
						.put(StringDecoder.decode(""), LdapConnectionFactory.class.getName());
				System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} else {
			environment.put (StringDecoder.decode(""), "" + url);
		}
	}

	public void putEnvironment (String key, String value) {
		environment.put(StringDecoder.decode(""), key);
	}

	public void setAuthentication (String value) {
		environment.put(StringDecoder.decode(""), value);
	}

	public String getPassword() {
		return password;
	}

	public String getPrincipal() {
		return principal;
	}

	/**
	 * A NamingException is rethrown as an LdapException carrying the exception's toString text,
	 * which includes its class name.
	 */
	public void connect() throws LdapException {
		try {
			context = new InitialDirContext(environment);
		} catch (NamingException e) {
			throw new LdapException(e.toString());
		}
	}

	/**
	 * Must follow a successful connect, since context stays null until then.
	 */
	public void disconnect() throws LdapException {
		try {
			context.close();
		} catch (NamingException e) {
			throw new LdapException(e.getMessage());
		}
	}

	/**
	 * Retrieves recipients with addresses and names
	 *
	 * @return
	 * @throws LdapException
	 */
	public Vector<LdapContact> searchRecipients() throws LdapException {
		NamingEnumeration<?> results = null;
		String returnedAttributes[] = {
				"",
				StringDecoder.decode(""),
		};
		// Written into the shared controls before the searcher is created, so this search returns
		// only these two attributes.
		searchControls.setReturningAttributes(returnedAttributes);
		Vector<LdapContact> recipients = new Vector<LdapContact>();
		try {
			// Each search builds its own LdapSearcher, which opens a new LdapContext from the
			// current environment.
			results = new LdapSearcher(this, searchControls).search(filter, searchBase);
			while ((results != null) && (results.hasMore())) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				LdapContact ldapContact = new LdapContact();
				// A result without attributes adds nothing; otherwise exactly one contact is added
				// per result, after all its values are read.
				if (attributes != null) {
					NamingEnumeration<?> ae = attributes.getAll();
					while (ae.hasMoreElements()) {
						Attribute attribute = (Attribute) ae.next();
						String id = attribute.getID();
						Enumeration<?> ve = attribute.getAll();
						while (ve.hasMoreElements()) {
							String value = (String) ve.nextElement();
							// A multi-valued attribute calls the setter once per value, so with
							// values a and b the address ends up as b.
							if (id.equalsIgnoreCase(""))
							ldapContact.setAddress(value);
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
							ldapContact.setDisplayName(value);

						}
					}
					recipients.add(ldapContact);
				}
			}
		} catch (NamingException e) {
		} catch (LdapException e) {
			throw new LdapException(e.getMessage());
		}
		return recipients;
	}

	/**
	 * Retrieves directory entries with addresses and names
	 *
	 * @return
	 * @throws LdapException
	 */
	public Vector<DirectoryEntry> searchUserEntries() throws LdapException {
		NamingEnumeration<?> results = null;
		// Twelve attributes are requested; the loop below maps each ID it recognises to a
		// DirectoryEntry field.
		String returnedAttributes[] = {
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				"",
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				};
		searchControls.setReturningAttributes(returnedAttributes);
		Vector<DirectoryEntry> recipients = new Vector<DirectoryEntry>();
		try {
			results = new LdapSearcher(this, searchControls).search(filter, searchBase);
			while ((results != null) && (results.hasMore())) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				DirectoryEntry ldapContact = new DirectoryEntry();
				if (attributes != null) {
					NamingEnumeration<?> ae = attributes.getAll();
					while (ae.hasMoreElements()) {
						Attribute attribute = (Attribute) ae.next();
						String id = attribute.getID();
						Enumeration<?> ve = attribute.getAll();
						while (ve.hasMoreElements()) {
							String value = (String) ve.nextElement();
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
							ldapContact.setMail(value);
							// Alias values are kept only if normalizeAddress accepts them, and
							// they are stored lowercased; repeated values collapse in the entry's
							// HashSet.
							if (id.equalsIgnoreCase(StringDecoder.decode("")))  {
								String address = normalizeAddress(value);
								if (address != null)
									ldapContact.addAlias(address);
							}
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								ldapContact.setDisplayName(value);
							if (id.equalsIgnoreCase(""))
								ldapContact.setDepartment(value);
							// Phone, title, common name and office values also go through
							// normalizeAddress, so only values that pass its address checks are
							// stored, and they are stored lowercased.
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
							{
								String address = normalizeAddress(value);
								if (address != null)
									ldapContact.setPhone(address);
							}
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
							{
								String address = normalizeAddress(value);
								if (address != null)
									ldapContact.setTitle(address);
							}
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
							{
								String address = normalizeAddress(value);
								if (address != null)
									ldapContact.setCommonName(address);
							}
							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								String address = normalizeAddress(value);
								if (address != null)
									ldapContact.setOffice(address);
							}
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								ldapContact.setManager(value);
							// Unlike the single-valued fields, every member value is appended, and
							// the list is created on first use.
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								ldapContact.addMember(value);
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								ldapContact.setUid(value);
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								ldapContact.setDescription(value);
						}
					}
					// Added even when none of the returned attributes matched, which leaves its
					// fields null.
					recipients.add(ldapContact);
				}
			}
		} catch (NamingException e) {
		} catch (LdapException e) {
			throw new LdapException(e.getMessage());
		}
		return recipients;
	}

	/**
	 * Retrieves groups with addresses and names
	 *
	 * @return
	 * @throws LdapException
	 */
	public Vector<LdapGroup> searchGroups() throws LdapException {
		NamingEnumeration<?> results = null;
		String returnedAttributes[] = {
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				""
		};
		searchControls.setReturningAttributes(returnedAttributes);
		Vector<LdapGroup> recipients = new Vector<LdapGroup>();
		try {
			results = new LdapSearcher(this, searchControls).search(filter, searchBase);
			while ((results != null) && (results.hasMore())) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				LdapGroup ldapContact = new LdapGroup();
				if (attributes != null) {
					NamingEnumeration<?> ae = attributes.getAll();
					while (ae.hasMoreElements()) {
						Attribute attribute = (Attribute) ae.next();
						String id = attribute.getID();
						Enumeration<?> ve = attribute.getAll();
						while (ve.hasMoreElements()) {
							String value = (String) ve.nextElement();
							// Values are written straight into the group's fields; emailList
							// collects every value of its attribute rather than only the last.
							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								ldapContact.name = value;
							}
							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								ldapContact.dn = value;
							}
							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								ldapContact.label = value;
							}
							if (id.equalsIgnoreCase(""))
								ldapContact.description = value;
							if (id.equalsIgnoreCase(StringDecoder.decode("")))
								ldapContact.emailList.add(value);
						}
					}
					// Groups whose description is missing or empty are left out of the result.
					if (ldapContact.description != null && ldapContact.description.length() > 0) {
						recipients.add(ldapContact);
					}
				}
			}
		} catch (NamingException e) {
		} catch (LdapException e) {
			throw new LdapException(e.getMessage());
		}
		return recipients;
	}

	public void setPrincipal(String p) {
		principal = p;
	}

	/**
	 * Used as the name searched under; it stays null until set.
	 */
	public void setSearchBase(String base) {
		searchBase = base;
	}

	/**
	 * For testing only.
	 * @param args
	 */
	public static void main(String[] args) {
		LdapQuery ld = new LdapQuery();
		ld.setUrl (StringDecoder.decode(""));
		ld.putEnvironment (StringDecoder.decode(""), "");
		ld.setAuthentication ("");
		try {
			ld.connect();
			ld.setSearchBase (StringDecoder.decode(""));
			ld.setFilter ("");
			Vector<LdapGroup> v = ld.searchGroups();
			System.out.println (StringDecoder.decode("") + v.size());
			for (int i=0; i<v.size(); i++) {
				System.out.println (StringDecoder.decode("")+v.get (i));
			}
			ld.setFilter(StringDecoder.decode(""));
			List<DirectoryEntry2> de = ld.searchAccounts();
			for (int i=0; i<v.size(); i++) {
				System.out.println (StringDecoder.decode("") + v.get (i));
				System.out.println (StringDecoder.decode("") + de.get (i).isHidden());
				System.out.println (StringDecoder.decode("") + de.get(i).extractCommonName());
			}
		} catch (LdapException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live table rather than a copy, so changes made by callers affect later
	 * connections and searches.
	 */
	public Hashtable<String, String> getEnvironment() {
		return environment;
	}

	public void setFilter(String filter2) {
		filter = filter2;
	}

	public String getFilter() {
		return filter;
	}

	public String describeEnvironment() {
		return FileUtils.toLogString (environment, null);
	}

	public String getSearchBase() {
		return searchBase;
	}

	/**
	 * Ensures the given string represents a valid e-mail address otherwise return null.
	 * @param address
	 * @return	String representing the e-mail address with any name, if any, removed.
	 */
	private String normalizeAddress (String address) {
		// Null or blank input, such as a string of only spaces, yields null before any parsing.
		if (address == null || address.trim().length() == 0) return null;
		address = address.toLowerCase();
	    // When the lowercased value starts with a given prefix, everything up to and including the
	    // first occurrence of a marker is cut off.
	    if (address.startsWith(StringDecoder.decode(""))) {
	    	address = address.substring(address.indexOf(StringDecoder.decode("")) + 1);
	    }
	    try {
			// Strict parsing throws AddressException on malformed input. The parsed result is
			// discarded, and the lowercased string itself is what is returned.
			InternetAddress.parse(address, true);
			StringTokenizer st = new StringTokenizer(address, StringDecoder.decode(""));
			// A value that parses but splits into fewer than two tokens on the delimiter is
			// rejected through the same catch, so the method returns null.
			if (st.countTokens() < 2) throw new AddressException ();
		    return address;
		} catch (AddressException e) {
			return null;
		}
	}

	/**
	 * Retrieves directory entries with addresses and names
	 *
	 * @return
	 * @throws LdapException
	 */
	public List<DirectoryEntry2> searchAccounts() throws LdapException {
		NamingEnumeration<?> results = null;
		// Seven attributes are requested; their values are routed by ID into DirectoryEntry2.
		String returnedAttributes[] = {
				StringDecoder.decode(""),
				"",
				"",
				"",
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				};
		searchControls.setReturningAttributes(returnedAttributes);
		List<DirectoryEntry2> recipients = new ArrayList<DirectoryEntry2>();
		try {
			results = new LdapSearcher(this, searchControls).search(filter, searchBase);
			while ((results != null) && (results.hasMore())) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				DirectoryEntry2 ldapContact = new DirectoryEntry2();
				if (attributes != null) {
					NamingEnumeration<?> ae = attributes.getAll();
					while (ae.hasMoreElements()) {
						Attribute attribute = (Attribute) ae.next();
						String id = attribute.getID();
						Enumeration<?> ve = attribute.getAll();
						while (ve.hasMoreElements()) {
							String value = (String) ve.nextElement();
							if (id.equalsIgnoreCase("")) {
								ldapContact.setPrimaryEmail (value);
							}
							if (id.equalsIgnoreCase(StringDecoder.decode("")))  {
								ldapContact.setDisplayName(value);
							}
							if (id.equalsIgnoreCase(""))  {
								ldapContact.setOrganization(value);
							}
							// Empty values are skipped. The value is split on a separator, and
							// each token that starts with a given prefix, ignoring case, adds a
							// group with its first three characters removed and trimmed.
							if (id.equalsIgnoreCase(StringDecoder.decode("")) && value != null && !value.isEmpty())  {
								try {
									String[] tokens = value.toString().split(StringDecoder.decode(""));
									for (String t : tokens) {
										if (t.toLowerCase().startsWith(StringDecoder.decode("")))
											ldapContact.addGroup(t.substring(3).trim());
									}
								} catch (Throwable e) {
									Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
								}
							}
							// Every value is appended, and addRawValue may mark the entry as
							// hidden.
							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								ldapContact.addRawValue (value);
							}
							// Single-valued: the last value read becomes rawValue, which
							// extractCommonName later parses.
							if (id.equalsIgnoreCase(StringDecoder.decode(""))) {
								ldapContact.setRawValue (value);
							}
							if (id.equalsIgnoreCase(StringDecoder.decode("")))  {
								String address = normalizeAddress(value);
								if (address != null)
									ldapContact.addAlias(address);
							}
						}
					}
					// Entries that have none of primary email, organization or display name are
					// dropped, even if they carry aliases or groups.
					if (ldapContact.primaryEmail != null ||  ldapContact.organization != null ||  ldapContact.displayName != null)
						recipients.add(ldapContact);
				}
			}
		} catch (NamingException e) {
		} catch (LdapException e) {
			throw new LdapException(e.getMessage());
		}
		return recipients;
	}


	public void setPassword(String password2) {
		password = password2;
	}
}
