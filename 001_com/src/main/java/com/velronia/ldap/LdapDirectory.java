/*
 * Implements the directory connector over JNDI: every lookup opens a new context with simple
 * authentication through openContext, runs a subtree search, and maps each result's mail, uid,
 * displayName and givenName attributes onto a DirectoryEntry2. containsUser and findUser stop at
 * the first entry whose uid equals the bind id, ignoring case, while searchUsers collects every
 * entry that has a mail attribute, and searchDisplayNames and searchEmailAddresses filter that
 * list. Naming errors become false or null in the two single-user lookups but are rethrown as
 * ProcessingException by searchUsers and its callers. No fields exist, so nothing is kept between
 * calls.
 */
package com.velronia.ldap;

import com.velronia.core.error.ProcessingException;
import com.velronia.logging.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import unnamed.StringDecoder;

/**
 * LDAP connector that binds with simple authentication and reads user entries.
 */

public class LdapDirectory implements Connector2 {

	/**
	 * Returns true if an entry found for the given email has a uid matching the
	 * bind id.
	 */
	@Override
	public boolean containsUser(String email, String ldapGroup, String bindId, String password, String ldapHost,
			String domain) throws ProcessingException {
		// The base is the domain prefixed with a decoded constant, computed before binding so it
		// is ready for the search.
		String searchBase = StringDecoder.decode("") + domain;
		try {
			// Binds with the caller's credentials; a failed bind raises NamingException, which the
			// catch below turns into a false result.
			DirContext ctx = openContext(ldapHost, bindId, password, domain);

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			NamingEnumeration results;
			boolean found = false;
			// The email is lowercased and escaped before going into the filter, so characters such
			// as * or ( in it match literally instead of widening the search.
			for (results = ctx.search(searchBase,
					StringDecoder.decode("") + escapeFilterValue(email.toLowerCase()) + StringDecoder.decode(""),
					sc); results.hasMoreElements();) {
				// Read the attributes for this person including MAIL attribute
				SearchResult si = (SearchResult) results.next();
				Attributes attrs = si.getAttributes();

				DirectoryEntry2 de = new DirectoryEntry2();
				if (attrs != null) {
					boolean isNameFound = false;
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						String attrId = attr.getID();
						// Only the first value is read here; an attribute whose first value is
						// null is skipped entirely, even for mail.
						String attrValue = (String) attr.get(0);
						if (attrValue == null) {
							continue;
						}
						// For mail every value is added through addEmail, not only the first one.
						if (attrId.equalsIgnoreCase("mail")) {
							for (NamingEnumeration aen = attr.getAll(); aen.hasMoreElements();) {
								de.addEmail(aen.nextElement().toString());
							}
						} else if (attrId.equalsIgnoreCase("uid")) {
							de.setUid(attrValue.toString());
							// A hit needs the entry's uid to equal the bind id ignoring case;
							// matching the email filter alone is not enough.
							if (de.getUid().equalsIgnoreCase(bindId))
								isNameFound = true;
						} else if (attrId.equalsIgnoreCase("displayName"))
							de.setDisplayName(attrValue.toString());
						else if (attrId.equalsIgnoreCase("givenName")) {
							de.setFirstName(attrValue.toString());
						}
					}
					// The first matching entry ends the loop; the entry built in de is used only
					// for this check and is not returned.
					if (isNameFound) {
						found = true;
						break;
					}
				}
			}
			ctx.close();
			return found;
		} catch (javax.naming.NamingException ne) {
			// Failures are logged twice, once under a channel name and once under this instance,
			// then the method falls through to return false.
			Logger2.log(10000, "LdapCommunication", StringDecoder.decode("") + ne.getMessage());
			Logger2.log(40000, this, StringDecoder.decode("") + ne.getMessage());
		}
		return false;
	}

	@Override
	public List<DirectoryEntry2> searchUsers(String ldapHost, String bindId, String password, String domain)
			throws ProcessingException {
		// Entries keep search order; no results give an empty list, not null.
		List<DirectoryEntry2> emails = new ArrayList<DirectoryEntry2>();
		String searchBase = StringDecoder.decode("") + domain;

		NamingEnumeration results = null;

		try {
			DirContext ctx = openContext(ldapHost, bindId, password, domain);

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// The filter takes no caller input, so this lists every entry it matches anywhere
			// under the domain.
			results = ctx.search(searchBase, StringDecoder.decode(""), sc);
			for (; results.hasMoreElements();) {
				// Read the attributes for this person including MAIL attribute
				SearchResult si = (SearchResult) results.next();
				Attributes attrs = si.getAttributes();

				DirectoryEntry2 de;
				de = new DirectoryEntry2();

				if (attrs != null) {
					boolean isEmailFound = false;
					NamingEnumeration ae = attrs.getAll();
					while (ae.hasMoreElements()) {
						Attribute attr = (Attribute) ae.next();
						String attrId = attr.getID();
						String attrValue = (String) attr.get(0);
						if (attrValue == null) {
							continue;
						}
						if (attrId.equalsIgnoreCase("mail")) {
							for (NamingEnumeration aen = attr.getAll(); aen.hasMoreElements();) {
								String email = aen.nextElement().toString();
								// The first mail value becomes primaryEmail and later ones go to
								// addEmail; for values a@x then b@x, primaryEmail is a@x and b@x
								// is added.
								if (de.primaryEmail == null)
									de.primaryEmail = email;
								else
									de.addEmail(email);
							}
							isEmailFound = true;
						} else if (attrId.equalsIgnoreCase("uid"))
							de.setUid(attrValue.toString());
						else if (attrId.equalsIgnoreCase("displayName"))
							de.setDisplayName(attrValue.toString());
						else if (attrId.equalsIgnoreCase("givenName")) {
							de.setFirstName(attrValue.toString());
						}
					}
					// Entries without a usable mail attribute are dropped, so each returned entry
					// has primaryEmail set.
					if (isEmailFound == true)
						emails.add(de);
				}
			}

			ctx.close();
		} catch (javax.naming.NamingException ne) {
			// Unlike containsUser and findUser, failures reach the caller, wrapped with the naming
			// exception as cause.
			throw new ProcessingException(ne.getMessage(), ne);
		}

		return emails;
	}

	@Override
	public List<String> searchDisplayNames(String ldapUrl, String bindId, String password, String domain)
			throws ProcessingException {
		List<String> displayNames = new ArrayList<String>();
		// Reuses searchUsers, so entries without mail are already excluded and its
		// ProcessingException passes straight through.
		List<DirectoryEntry2> dirEntries = searchUsers(ldapUrl, bindId, password, domain);
		DirectoryEntry2 de;
		for (int index = 0; index < dirEntries.size(); index++) {
			de = dirEntries.get(index);
			// Entries without a displayName are skipped rather than added as null.
			if (dirEntries.get(index).getDisplayName() != null)
				displayNames.add(de.getDisplayName());
		}
		return displayNames;
	}

	@Override
	public List<String> searchNames(String bindId, String password, String domain, String ldapUrl)
			throws ProcessingException {
		return null;
	}

	/**
	 * Returns a single two element array: an attribute name and a value built
	 * from the domain.
	 */
	@Override
	public List<String[]> listAttributePairs(String ldapUrl, String bindId, String password, String domain)
			throws ProcessingException {
		List<String[]> res = new ArrayList<String[]>();
		// Built without contacting the server; of the arguments only domain affects the result.
		String[] s = new String[] { StringDecoder.decode(""), StringDecoder.decode("") + domain };
		res.add(s);
		return res;
	}

	/**
	 * Returns the address of each entry found; entries without an email are
	 * logged and skipped when logMissing is set.
	 */
	@Override
	public List<String> searchEmailAddresses(String ldapUrl, String bindId, String password, String domain,
			boolean logMissing) throws ProcessingException {
		List<String> emails = new ArrayList<>();
		// Works on the searchUsers list, so it inherits that method's mail filtering and
		// exceptions.
		List<DirectoryEntry2> dirEntries = searchUsers(ldapUrl, bindId, password, domain);

		DirectoryEntry2 de;
		for (int i = 0; i < dirEntries.size(); i++) {
			de = dirEntries.get(i);
			// An entry is logged instead of listed only when logMissing is set and it has no
			// primary email; with logMissing false every entry's address is added.
			if (logMissing && de.primaryEmail == null)
				Logger2.log(20000, this, StringDecoder.decode("") + de.address + StringDecoder.decode(""));
			else {
				emails.add(de.address);
			}
		}
		return emails;
	}

	private String buildPrincipal(String uid, String domain) {
		// Joins uid and domain with decoded constants in between; openContext binds with this
		// principal.
		return StringDecoder.decode("") + uid + StringDecoder.decode("") + domain;
	}

	@Override
	public List<String> listAllNames(String domain) throws ProcessingException {
		return new ArrayList<String>();
	}

	/**
	 * Opens the connection to LDAP
	 */
	private DirContext openContext(String ldapUrl, String bindId, String password, String domain)
			throws javax.naming.NamingException {
		ldapUrl = "ldap://" + ldapUrl;

		String principal = buildPrincipal(bindId, domain);

		Properties env = new Properties();
		env.put(StringDecoder.decode(""), StringDecoder.decode(""));
		env.put(StringDecoder.decode(""), ldapUrl);
		// The authentication type is fixed to simple, binding with the built principal and the
		// given password.
		env.put(StringDecoder.decode(""), "simple");
		env.put(StringDecoder.decode(""), principal);
		env.put(StringDecoder.decode(""), password);
		// No request controls are passed to the new context.
		DirContext ctx = new InitialLdapContext(env, null);
		return ctx;
	}

	// Escapes the characters that have a special meaning in an LDAP search filter
	static String escapeFilterValue(String value) {
		// Each special character becomes a backslash plus its two-digit hex code; for example
		// a*(b) becomes a\2a\28b\29. Every character is looked at once, so an inserted backslash
		// is never escaped again.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public DirectoryEntry2 findUser(String bindId, String password, String email, String ldapUrl, String domain) {
		NamingEnumeration results = null;

		// Unlike the other searches, the base is built from both the bind id and the domain.
		String searchBase = StringDecoder.decode("") + bindId + StringDecoder.decode("") + domain;

		try {
			DirContext ctx = openContext(ldapUrl, bindId, password, domain);

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = ctx.search(searchBase, StringDecoder.decode(""), sc);
			for (; results.hasMoreElements();) {
				// Read the attributes for this person including MAIL attribute
				SearchResult si = (SearchResult) results.next();
				Attributes attrs = si.getAttributes();

				DirectoryEntry2 de = new DirectoryEntry2();

				if (attrs != null) {
					boolean isNameFound = false;
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						String attrId = attr.getID();
						String attrValue = (String) attr.get(0);
						if (attrValue == null) {
							continue;
						}
						if (attrId.equalsIgnoreCase("mail")) {
							for (NamingEnumeration aen = attr.getAll(); aen.hasMoreElements();) {
								String value = aen.nextElement().toString();
								// Same primary-then-additional rule as searchUsers for the mail
								// values.
								if (de.primaryEmail == null)
									de.primaryEmail = value;
								else
									de.addEmail(value);
							}
						} else if (attrId.equalsIgnoreCase("uid")) {
							de.setUid(attrValue.toString());
							if (de.getUid().equalsIgnoreCase(bindId))
								isNameFound = true;
						} else if (attrId.equalsIgnoreCase("displayName"))
							de.setDisplayName(attrValue.toString());
						else if (attrId.equalsIgnoreCase("givenName")) {
							de.setFirstName(attrValue.toString());
						}
					}
					// Returns the first entry whose uid matches the bind id, closing the context
					// first; no match gives null.
					if (isNameFound) {
						ctx.close();
						return de;
					}
				}
			}
			ctx.close();
			return null;
		} catch (javax.naming.NamingException ne) {
			// Naming failures are logged and give null, the same result as no match, so callers
			// cannot tell the two apart.
			Logger2.log(10000, "LdapCommunication", StringDecoder.decode("") + ne.getMessage());
			Logger2.log(40000, this, StringDecoder.decode("") + ne.getMessage());
		}
		return null;
	}

	@Override
	public List<LdapGroup> searchEntries(String bindId, String email, String domain, String ldapUrl,
			List<DirectoryEntry2> existingEntries) throws ProcessingException {
		return null;
	}
}
