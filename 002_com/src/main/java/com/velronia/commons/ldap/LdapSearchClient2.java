/*
 * Implements LdapConnector over JNDI. Every directory operation first binds through createContext,
 * which builds a simple-auth InitialLdapContext from host, bind user and domain. It then runs a
 * subtree search and maps the mail, uid, displayName and givenName attributes of each hit into an
 * LdapUser. listUsers is the shared source for listOrganizationalUnits and listUserNames.
 * authenticate locates an entry using the bind account, then confirms a password with a second
 * bind in verifyPassword, while listGroups, searchGroups, listUserGroups and searchAttributes
 * return null, an empty list or a fixed list without contacting the directory.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LdapSearchClient2 implements LdapConnector {

	@Override
	public List<String> listGroups(String strLdapHost, String strBindUser, String strBindPassword, String strDomain)
			throws VelroniaException {
		return null;
	}

	@Override
	public List<LdapUser> listUsers(String ldapServer, String username, String password, String domain)
			throws VelroniaException {
		List<LdapUser> listUsers = new ArrayList<LdapUser>();
		// The search base is the domain appended to a prefix from unnamed.M.B; the same domain
		// also shapes the bind name built in createContext.
		String searchName = unnamed.M.B("") + domain;

		try {
			// Binding happens inside createContext, so wrong credentials or an unreachable host
			// raise a NamingException here, which the catch below rewraps as VelroniaException.
			DirContext ctx = createContext(ldapServer, username, password, domain);
			SearchControls controls = new SearchControls();
			// Subtree scope returns entries at any depth below the search base, not only its
			// direct children.
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<?> answer = ctx.search(searchName, unnamed.M.B(""), controls);

			while (answer.hasMoreElements()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				LdapUser ldapUser = new LdapUser();
				String strKey = null;
				boolean bPass = false;

				if (attrs != null) {
					for (NamingEnumeration<?> ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						strKey = attr.getID();

						// Attributes whose first value is null are skipped entirely, so they
						// neither fill a field nor mark the entry as a user.
						if ((String) attr.get(0) == null)
							continue;

						// Attribute IDs are compared case-insensitively, and only a mail attribute
						// sets bPass, so entries without one are dropped after the loop.
						if (strKey.equalsIgnoreCase("mail")) {
							bPass = true;

							for (NamingEnumeration<?> en = attr.getAll(); en.hasMoreElements(); ) {
								Object strAddress = en.nextElement();
								// The first mail value becomes the primary address and every later
								// value an alias; values a, b, c give mail=a and aliases {b, c}.
								if (ldapUser.mail == null)
									ldapUser.mail = strAddress.toString();
								else
									ldapUser.addAlias(strAddress.toString());
							}
						} else if (strKey.equalsIgnoreCase("uid")) {
							// Only the first value of a multi-valued uid, displayName or givenName
							// attribute is kept.
							ldapUser.setUserId(((String) attr.get(0)).toString());
						} else if (strKey.equalsIgnoreCase("displayName")) {
							ldapUser.setDisplayName(((String) attr.get(0)).toString());
						} else if (strKey.equalsIgnoreCase("givenName")) {
							ldapUser.setGivenName(((String) attr.get(0)).toString());
						}
					} // for

					if (bPass)
						listUsers.add(ldapUser);
				}
			}
			ctx.close();
		} catch (NamingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
		return listUsers;
	}

	/**
	 * Bind name is a prefix, the user name, an infix and the domain, concatenated in that order,
	 * with prefix and infix from unnamed.M.B.
	 */
	private String buildSearchString(String strUsername, String strDomain) {
		return unnamed.M.B("") + strUsername + unnamed.M.B("") + strDomain;
	}

	@Override
	public List<String> listOrganizationalUnits(String strLdapHost, String strBindUser, String strBindPassword, String strDomain) throws VelroniaException {
		List<String> returnList = new ArrayList<String>();
		// Delegates to listUsers and collects each user's primary mail in the order the search
		// returned them; errors reach the caller as VelroniaException from listUsers.
		List<LdapUser> list = listUsers(strLdapHost, strBindUser, strBindPassword, strDomain);

		for (int i = 0; i < list.size(); i++) {
			LdapUser user = list.get(i);
			if (list.get(i).getMail() != null)
				returnList.add(user.getMail());
		}
		return returnList;
	}

	@Override
	public List<LdapSearchResult> searchGroups(String strLdapHost, String strBindUser, String strBindPassword,
			String strDomain, List<LdapUser> listDestination) throws VelroniaException {
		return null;
	}

	@Override
	public List<String> listUserGroups(String userid) throws VelroniaException {
		return new ArrayList<String>();
	}

	@Override
	public boolean authenticate(String strUsername, String strPassword, String strBindUser, String strBindPassword,
			String strLdapHost, String strDomain) throws VelroniaException {
		// As in listUsers, the search base depends only on the domain.
		String strSearchName = unnamed.M.B("") + strDomain;

		// Bind as strBindUser with strBindPassword
		try {
			// This first bind uses the service account; the user's own password is tested only
			// later, in verifyPassword.
			DirContext ctx = createContext(strLdapHost, strBindUser, strBindPassword, strDomain);

			// Look for the user identified by strUsername in strDomain; the
			// user ID is lower-cased.
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The user name is lower-cased and escaped before it is placed between the filter
			// prefix and suffix, so characters such as * or ( in the input cannot change the
			// filter's structure.
			String strSearchString = unnamed.M.B("") + escapeFilterValue(strUsername.toLowerCase()) + unnamed.M.B("");
			
			NamingEnumeration<?> answer = ctx.search(strSearchName, strSearchString, controls);
			while (answer.hasMoreElements()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				LdapUser ldapUser = new LdapUser();
				String strKey = null;
				boolean bPass = false;

				if (attrs != null) {
					for (NamingEnumeration<?> ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						strKey = attr.getID();

						if ((String) attr.get(0) == null)
							continue;

						if (strKey.equalsIgnoreCase("mail")) {
							// Unlike listUsers, every mail value goes to the aliases here and mail
							// stays unset; the object built in this loop is only used to read the
							// uid.
							for (NamingEnumeration<?> en = attr.getAll(); en.hasMoreElements(); ) {
								Object strAddress = en.nextElement();
								ldapUser.addAlias(strAddress.toString());
							}
							
						} else if (strKey.equalsIgnoreCase("uid")) {
							ldapUser.setUserId(((String) attr.get(0)).toString());
							
							// Does the entry match the bind user? Then, it is ours. 
							if (ldapUser.getUserId().equalsIgnoreCase(strBindUser)) {
								bPass = true;
							}
						} else if (strKey.equalsIgnoreCase("displayName")) {
							ldapUser.setDisplayName(((String) attr.get(0)).toString());
						} else if (strKey.equalsIgnoreCase("givenName")) {
							ldapUser.setGivenName(((String) attr.get(0)).toString());
						}
					}

					// At the first entry that qualifies, the search context is closed before the
					// second bind and the result of verifyPassword is returned; remaining search
					// results are not examined.
					if (bPass) {
						ctx.close();
						return verifyPassword(strLdapHost, strUsername, strPassword, strDomain);
					}
				}
			}
			ctx.close();
		} catch (NamingException e) {
			// Any NamingException, including a failed service-account bind, is logged at two
			// levels and turned into a false result instead of being thrown.
			LoggingFW.log(10000, "LdapCommunication", unnamed.M.B("") + e.getMessage());
			LoggingFW.log(40000, this, unnamed.M.B("") + e.getMessage());
		}
		return false;
	}

	// Binds as the given user to check the supplied password.
	private boolean verifyPassword(String strLdapHost, String strUsername, String strPassword, String strDomain)
			throws NamingException {
		// Null or empty passwords are rejected before binding, because an LDAP simple bind with an
		// empty password is an unauthenticated bind that a server can accept, which would report
		// success without checking anything.
		if (strPassword == null || strPassword.length() == 0)
			return false;
		try {
			// A successful bind is the proof of the password, so the context is closed at once;
			// only AuthenticationException maps to false, and any other NamingException propagates
			// to the catch in authenticate.
			DirContext userCtx = createContext(strLdapHost, strUsername, strPassword, strDomain);
			userCtx.close();
			return true;
		} catch (AuthenticationException e) {
			return false;
		}
	}

	// Escapes the characters that have a special meaning in an LDAP search filter.
	private static String escapeFilterValue(String value) {
		// Each special character becomes a backslash and its two-digit hex code, so a*(b) becomes
		// a\2a\28b\29; all other characters are copied unchanged.
		StringBuilder sb = new StringBuilder();
		for (char ch : value.toCharArray()) {
			switch (ch) {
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
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	@Override
	public List<String[]> searchAttributes(String strLdapHost, String strBindUser, String strBindPassword,
			String strDomain) throws VelroniaException {
		List<String[]> list = new ArrayList<String[]>();
		// Returns a single fixed pair whose second element ends with the domain; no connection is
		// made.
		list.add(new String[] { unnamed.M.B(""), unnamed.M.B("") + strDomain });
		return list;
	}

	@Override
	public List<String> listUserNames(String strLdapHost, String strBindUser, String strBindPassword, String strDomain,
			boolean bIgnoreBadMail) throws VelroniaException {
		List<String> returnList = new ArrayList<String>();
		List<LdapUser> list = listUsers(strLdapHost, strBindUser, strBindPassword, strDomain);

		for (int i = 0; i < list.size(); i++) {
			LdapUser user = list.get(i);
			// With bIgnoreBadMail set, a user whose mail is null is logged at level 20000 and
			// skipped; any other user contributes its userId, which is null if the entry had no
			// uid attribute.
			if (bIgnoreBadMail && user.mail == null)
				LoggingFW.log(20000, this, unnamed.M.B("") + user.userId + unnamed.M.B(""));
			else
				returnList.add(user.userId);
		}
		return returnList;
	}

	private DirContext createContext(String strLdapHost, String strBindUser, String strBindPassword, String strDomain)
			throws NamingException {
		strLdapHost = "ldap://" + strLdapHost;
		String strSearchString = buildSearchString(strBindUser, strDomain);

		// The five environment entries take keys and one value from unnamed.M.B; authentication is
		// simple, with the bind name from buildSearchString and the password as credentials.
		Properties env = new Properties();
		env.put(unnamed.M.B(""), unnamed.M.B(""));
		env.put(unnamed.M.B(""), strLdapHost);
		env.put(unnamed.M.B(""), "simple");
		env.put(unnamed.M.B(""), strSearchString);
		env.put(unnamed.M.B(""), strBindPassword);

		DirContext ctx = null;
		// Creating the InitialLdapContext connects and binds with these credentials, so a wrong
		// password surfaces here as AuthenticationException, a subclass of NamingException.
		ctx = new InitialLdapContext(env, null);

		return ctx;
	}

	@Override
	public LdapUser findUser(String userid, String userpass, String searchBase, String host, String searchAttr) {
		// The search base combines userid and searchAttr, and searchAttr also serves as the domain
		// for the bind, which uses the user's own credentials.
		String strSearchName = unnamed.M.B("") + userid + unnamed.M.B("") + searchAttr;

		try {
			DirContext ctx = createContext(host, userid, userpass, searchAttr);
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<?> answer = ctx.search(strSearchName, unnamed.M.B(""), controls);

			while (answer.hasMoreElements()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				LdapUser ldapUser = new LdapUser();

				if (attrs != null) {
					String strKey = null;
					boolean bPass = false;

					for (NamingEnumeration<?> ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						strKey = attr.getID();

						if ((String) attr.get(0) == null)
							continue;

						if (strKey.equalsIgnoreCase("mail")) {
							for (NamingEnumeration<?> en = attr.getAll(); en.hasMoreElements(); ) {
								Object strAddress = en.nextElement();
								if (ldapUser.mail == null)
									ldapUser.mail = strAddress.toString();
								else
									ldapUser.addAlias(strAddress.toString());
							}
						} else if (strKey.equalsIgnoreCase("uid")) {
							// An entry is accepted only when its uid equals userid ignoring case;
							// other search hits are passed over.
							ldapUser.setUserId(((String) attr.get(0)).toString());
							
							// Is this user the requested user?
							if (ldapUser.getUserId().equalsIgnoreCase(userid))
								bPass = true;
						} else if (strKey.equalsIgnoreCase("displayName")) {
							ldapUser.setDisplayName(((String) attr.get(0)).toString());
						} else if (strKey.equalsIgnoreCase("givenName")) {
							ldapUser.setGivenName(((String) attr.get(0)).toString());
						}
					}
					// The first accepted entry is returned after closing the context; with no
					// match, or after a logged NamingException, the method returns null, so
					// callers cannot tell not-found from a failed bind.
					if (bPass) {
						ctx.close();
						return ldapUser;
					}
				}
			}
			ctx.close();
		} catch (NamingException e) {
			LoggingFW.log(10000, "LdapCommunication", unnamed.M.B("") + e.getMessage());
			LoggingFW.log(40000, this, unnamed.M.B("") + e.getMessage());
		}
		return null;
	}
}
