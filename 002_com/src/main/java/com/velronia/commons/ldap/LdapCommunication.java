package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

/**
 * This Class intends to hide the details of the communication with the LDAP server/directory. 
 */
public class LdapCommunication implements LdapConnector
{
	/**
	 * Attribute whose value becomes the user id; authenticate and findUser accept an entry only
	 * when this value equals the login, ignoring case.
	 */
	protected String uidAttribute="uid";

	/**
	 * Attribute name placed first in the bind DN that buildDn builds when no explicit user DN is
	 * given.
	 */
	protected String rdnAttribute;

	/**
	 * Template used by buildFilter for listUsers and findUser; placeholder tokens in it are
	 * replaced with escaped values, and a null template yields an empty filter.
	 */
	protected String searchFilter;

	/**
	 * Names compared case-insensitively with result attribute ids, so an attribute reported as
	 * displayname still fills the display name.
	 */
	protected String displayNameAttribute;
	protected String mailAttribute = "mail";
	protected String givenNameAttribute = "givenName";
	protected String passwordAttribute = "userPassword";

	/**
	 * Defaults equal configure's fallbacks, except that rdnAttribute is fixed to uid here whatever
	 * uidAttribute later becomes.
	 */
	public LdapCommunication()
	{
		super();
		displayNameAttribute = "displayName";
		searchFilter = "(objectclass=inetorgperson)";
		rdnAttribute = "uid";
	}

	@Override
	public List<String[]> searchAttributes(String ldapHost, String baseDN,
			String ldapyWebUsername, String password) throws VelroniaException {
		return new ArrayList<String[]>();
	}

	/**
	 * Binds as ldapUsername with no user DN, so buildDn uses the RDN attribute form. It searches
	 * the whole subtree under ldapDomainName with the buildFilter filter and returns one LdapUser
	 * per entry that carries the mail attribute; entries without it are dropped.
	 */
	@Override
	public List<LdapUser> listUsers(String ldapHost, String ldapUsername, String ldapPassword, String ldapDomainName)
		throws VelroniaException 
	{
		List<LdapUser> al = new ArrayList<LdapUser>();
		
		DirContext context = null;

		// A null domain name becomes the empty name, so the search starts at the initial context
		// itself.
		ldapDomainName = orEmpty(ldapDomainName);
		
		try 
		{
			context = connect(ldapHost,ldapUsername,null,ldapPassword,ldapDomainName);

			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			
			String filter = StringDecoder.decode("");
			// The domain part is empty here, so a login-plus-domain placeholder receives the
			// escaped login followed by the separator and nothing more.
			filter = buildFilter(ldapUsername,"");
			
			LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + filter + StringDecoder.decode("") + ldapDomainName);
			
			NamingEnumeration res = context.search(ldapDomainName, filter, searchControls);
			while (res.hasMoreElements())
			{
				SearchResult searchResult = (SearchResult) res.next();
				Attributes attributes = searchResult.getAttributes();
				
				LdapUser ldapUser = new LdapUser();
				// The DN is recorded before the null check, but an entry without attributes is
				// skipped anyway.
				ldapUser.dn = searchResult.getNameInNamespace();
				
				if (attributes == null)
				{
					continue;
				}

				boolean b= false;
				NamingEnumeration all = attributes.getAll();
				while (all.hasMoreElements())
				{
					Attribute next = (Attribute) all.next();
					Attribute originalAttribute = next;
					String attributeName = next.getID();
					// Only the first value decides whether the attribute is used at all: if it is
					// not a String, for example a byte[] from a binary attribute, the whole
					// attribute is logged by class name and skipped, even when it is mail.
					Object azureAttribute = next.get(0);
					if (azureAttribute == null)
					{
						continue;
					}
					
					String value = "";

					if (azureAttribute instanceof String)
					{
						value = (String) azureAttribute;
					} 
					else
					{
						LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + azureAttribute.getClass().getName());
						continue;
					}
					
					// storing all mail attributes
					if (attributeName.equalsIgnoreCase(mailAttribute))
					{
						// Every mail value is walked, not just the first: the first becomes mail
						// and the rest become aliases, so values a@x and b@x give mail a@x and
						// alias b@x.
						NamingEnumeration all2 = originalAttribute.getAll();
						while (all2.hasMoreElements())
						{
							value = all2.nextElement().toString();
							if (ldapUser.mail==null)
							{
								ldapUser.mail = value;
							}
							else
							{
								ldapUser.addAlias(value);
							}
						}
						// Marks that a mail attribute was seen; only entries with this flag are
						// added to the result.
						b= true;
					} 
					else if (attributeName.equalsIgnoreCase(uidAttribute))
					{
						ldapUser.setUserId(value.toString());
					} 
					else if (attributeName.equalsIgnoreCase(displayNameAttribute))
					{
						ldapUser.setDisplayName(value.toString());
					} 
					else if (attributeName.equalsIgnoreCase(givenNameAttribute))
					{
						ldapUser.setGivenName(value.toString());
					}
				}
				if (b)
				{
					if (LoggingFW.isDebugEnabled("LdapCommunication"))
					{
						LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + ldapUser.userId + StringDecoder.decode("") + ldapUser.getMail());
					}
					al.add(ldapUser);
				}
			}
			context.close();
			context = null;
		} 
		catch(CommunicationException ce)
		{
			// Unknown-host and TLS handshake failures become exceptions. Any other communication
			// failure returns the users collected so far, which is an empty list when the bind
			// itself failed.
			if (ce.getRootCause()!=null && ce.getRootCause() instanceof UnknownHostException)
			{
				throw new VelroniaException(StringDecoder.decode("") + ce.getMessage());
			}
			else if (ce.getRootCause()!=null && ce.getRootCause() instanceof  SSLHandshakeException)
			{
				throw new VelroniaException(StringDecoder.decode("") + ce.getRootCause().getMessage() + StringDecoder.decode("") + ce.getMessage(), ce);
			}

			return al;
		}
		catch (NamingException e)
		{
			// Other naming errors, including a bind the server rejects, are rethrown with the
			// original as cause.
			throw new VelroniaException(e.getMessage(), e);
		}
		
		return al;
	}
 
	/**
	 * Proves a login by binding with it, then searching for an entry whose mail equals the
	 * lower-cased userName and whose uid equals ldapLogin ignoring case; true needs both. No
	 * matching entry gives false, but a rejected bind arrives as a NamingException and is thrown
	 * rather than returning false.
	 */
	@Override
	public boolean authenticate(String userName, String ldapDomain, String ldapLogin, String ldapPassword, String ldapHost, String ldapDomainName) throws VelroniaException 
	{
		ldapDomainName	= orEmpty(ldapDomainName);
		
		// a simple bind without a password is an anonymous one and proves nothing
		if (ldapPassword == null || ldapPassword.isEmpty())
		{
			return false;
		}

		DirContext context = null;

		try 
		{
			// Unlike listUsers, ldapDomain is passed as the user DN, so when it is non-empty
			// buildDn joins the login with that value instead of the RDN attribute form.
			context = connect(ldapHost,ldapLogin,ldapDomain,ldapPassword,ldapDomainName);

			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String filter = null;
			
			
			// userName must be non-null. It is lower-cased and then escaped, so Bob*@x is searched
			// as bob\2a@x.
			filter = StringDecoder.decode("") + mailAttribute + StringDecoder.decode("") + escapeFilterValue(userName.toLowerCase()) + StringDecoder.decode("");
			
			NamingEnumeration res = context.search(ldapDomainName, filter, searchControls);
			while (res.hasMoreElements()) {
				SearchResult searchResult = (SearchResult) res.next();
				Attributes attributes = searchResult.getAttributes();
				// This LdapUser only carries the uid for the comparison below; mail values all go
				// to aliases and the object is discarded.
				LdapUser ldapUser = new LdapUser();
				if (attributes == null) {
					continue;
				}

				boolean b= false;
				NamingEnumeration all = attributes.getAll();
				while (all.hasMoreElements())
				{
					Attribute next = (Attribute) all.next();
					Attribute originalAttribute = next;
					String attributeName = next.getID();
					Object azureAttribute = next.get(0);
					if (azureAttribute == null)
					{
						continue;
					}

					String value = "";

					if (azureAttribute instanceof String)
					{
						value = (String) azureAttribute;
					} 
					else
					{
						continue;
					}
					
					// storing all mail attributes
					if (attributeName.equalsIgnoreCase(mailAttribute))
					{
						NamingEnumeration all2 = originalAttribute.getAll();
						while (all2.hasMoreElements()) {
							ldapUser.addAlias(all2.nextElement().toString());
						}
					}
					else if (attributeName.equalsIgnoreCase(uidAttribute))
					{
						ldapUser.setUserId(value.toString());
						// Requiring the uid to match the bind login ties the mail entry to the
						// account that bound; entries with another uid do not count.
						if (ldapUser.getUserId().equalsIgnoreCase(ldapLogin))
						{
							b=true;
						}
					} 
					else if (attributeName.equalsIgnoreCase(displayNameAttribute))
					{
						ldapUser.setDisplayName(value.toString());
					} 
					else if (attributeName.equalsIgnoreCase(givenNameAttribute))
					{
						ldapUser.setGivenName(value.toString());
					}
				}
				
				if (b)
				{
					// The first match ends the search; remaining results are not read.
					context.close();
					return true;
				}
			}
			context.close();
		} 
		catch(CommunicationException eccomm)
		{
			// Every communication failure throws here. The three recognised root causes (unknown
			// host, TLS handshake, refused connection) only change the message text, and only the
			// handshake case keeps the exception as cause.
			if (eccomm.getRootCause()!=null && eccomm.getRootCause() instanceof UnknownHostException)
			{
				throw new VelroniaException(StringDecoder.decode("") + eccomm.getMessage());
			}
			else if (eccomm.getRootCause()!=null && eccomm.getRootCause() instanceof  SSLHandshakeException)
			{
				throw new VelroniaException(StringDecoder.decode("") + eccomm.getRootCause().getMessage() + StringDecoder.decode("") + eccomm.getMessage(), eccomm);
			}
			else if (eccomm.getRootCause()!=null && eccomm.getRootCause() instanceof  ConnectException)
			{
				throw new VelroniaException(StringDecoder.decode("") + eccomm.getRootCause().getMessage());
			}
			throw new VelroniaException(StringDecoder.decode("") +eccomm.getMessage());
		}  
		catch (NamingException e) {
			// A rejected bind or failed search lands here; it is logged at two levels and rethrown
			// without the cause attached.
			LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + e.getMessage());
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());

			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Binds with the given credentials and returns the first entry under ldapDomainName whose uid
	 * equals ldapLogin ignoring case, filled with DN, mail, aliases, display name and given name.
	 * It never throws: naming errors, including a rejected bind, are logged and give null, as does
	 * finding no match.
	 */
	@Override
	public LdapUser findUser(String ldapLogin, String ldapPassword, String ldapDomain, String ldapHost, String ldapDomainName)
	{
		LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + ldapLogin + StringDecoder.decode("") +  ldapDomain+
				StringDecoder.decode("") + ldapHost + StringDecoder.decode("") +  ldapDomainName);
		
		DirContext context = null;

		// Only the search base is normalised; connect gets the raw domain name, and buildDn treats
		// null and empty alike.
		String searchBase = orEmpty(ldapDomainName);

		try 
		{
			context = connect(ldapHost,ldapLogin,ldapDomain,ldapPassword,ldapDomainName);

			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String filter = StringDecoder.decode("");

			filter = StringDecoder.decode("") + uidAttribute + StringDecoder.decode("") + ldapLogin + StringDecoder.decode("");
			
			// The template is filled with the login and ldapDomain, so the domain placeholder
			// receives the value passed as ldapDomain.
			filter = buildFilter(ldapLogin, ldapDomain) ;
			
			LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + searchBase + StringDecoder.decode("") + filter);
			NamingEnumeration res = context.search(searchBase, filter, searchControls);
			while (res.hasMoreElements()) {
				SearchResult searchResult = (SearchResult) res.next();
				Attributes attributes = searchResult.getAttributes();
				LdapUser ldapUser = new LdapUser();
				ldapUser.dn = searchResult.getNameInNamespace();
				if (attributes == null) 
				{
					continue;
				}

				boolean b= false;
				NamingEnumeration all = attributes.getAll();
				while (all.hasMoreElements())
				{
					Attribute next = (Attribute) all.next();
					Attribute originalAttribute = next;
					String attributeName = next.getID();
					Object azureAttribute = next.get(0);
					if (azureAttribute == null)
					{
						continue;
					}

					String value = "";

					if (azureAttribute instanceof String)
					{
						value = (String) azureAttribute;
					} 
					else
					{
						continue;
					}
					
					// storing all mail attributes
					if (attributeName.equalsIgnoreCase(mailAttribute))
					{
						NamingEnumeration all2 = originalAttribute.getAll();
						while (all2.hasMoreElements()) 
						{
							value = all2.nextElement().toString();
							// Same split as listUsers: the first mail value becomes mail and the
							// rest become aliases.
							if (ldapUser.mail == null)
							{
								ldapUser.mail = value;
							}
							else
							{
								ldapUser.addAlias(value);
							}							
						}
					}
					else if (attributeName.equalsIgnoreCase(uidAttribute))
					{
						ldapUser.setUserId(value.toString());
						if (ldapUser.getUserId().equalsIgnoreCase(ldapLogin))
						{ 
							b = true;
						}						
					} 
					else if (attributeName.equalsIgnoreCase(displayNameAttribute))
					{
						ldapUser.setDisplayName(value.toString());
					} 
					else if (attributeName.equalsIgnoreCase(givenNameAttribute))
					{
						ldapUser.setGivenName(value.toString());
					}
				}
				
				if (b)
				{
					LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + ldapUser.userId + StringDecoder.decode("") + ldapUser.mail );
					context.close();
					return ldapUser;
				}
			}
			context.close();
		} 
		catch (NamingException e)
		{
			// Logged at two levels; execution falls through to the not-found log and returns null.
			LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + e.getMessage());
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + ldapLogin + StringDecoder.decode("") + ldapDomainName);

		return null;
	}
	
	/**
	 * Sets the uid attribute, the RDN attribute (falls back to the uid attribute)
	 * and the search filter (falls back to the default filter).
	 */
	public void configure(String uidAttribute, String rdnAttribute, String searchFilter)
	{
		this.uidAttribute = uidAttribute;
		// A null or empty RDN attribute falls back to the new uid attribute, so configure("cn",
		// "", null) sets both to cn and restores the default filter.
		this.rdnAttribute = (rdnAttribute!=null && !rdnAttribute.isEmpty())?rdnAttribute:uidAttribute;
		this.searchFilter = (searchFilter!=null && !searchFilter.isEmpty())?searchFilter:"(objectclass=inetorgperson)";
	}
	
	protected String orEmpty(String s) {
		// Maps null to the empty string and returns any other string unchanged.
		return (s==null || s.isEmpty())?"":s;
	}

	public void setUidAttribute(String enumerateAttrUid)
	{
		this.uidAttribute = enumerateAttrUid;
	}
	/**
	 * Unlike configure, no fallback is applied, so a null or empty value is stored as given.
	 */
	public void setRdnAttribute(String rdnAttribute)
	{
		this.rdnAttribute = rdnAttribute;
	}

	/**
	 * Builds the search filter from the filter set by the user and the authentication string.
	 */
	protected String buildFilter (String authString, String authDomain)
	{
		if (searchFilter==null)
		{
			return "";
		}
		// First the escaped login replaces one token; then the escaped login, a separator and the
		// escaped domain replace another token.
		String filter = FileUtil2.replace(searchFilter, StringDecoder.decode(""), escapeFilterValue(authString));
		filter = FileUtil2.replace(filter,StringDecoder.decode(""),escapeFilterValue(authString) + StringDecoder.decode("") + escapeFilterValue(authDomain));
		return filter;
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter.
	 */
	private static String escapeFilterValue(String value)
	{
		// Null passes through. Each of the five filter metacharacters becomes a backslash and two
		// hex digits, so a(b)* becomes a\28b\29\2a; every other character, non-ASCII included, is
		// copied unchanged.
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			switch (ch)
			{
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

	/**
	 * Constructs the DN used to bind.
	 * 
	 * @param authenticationString
	 * @param userDn
	 * @param ldapDomainName
	 * @return the DN.
	 */
	private String buildDn(String authenticationString, String userDn, String ldapDomainName)
	{
		// Rdn.escapeValue escapes DN special characters, turning a,b into a\,b; the escaped value
		// is used in the RDN forms below.
		String rdnValue = authenticationString == null ? null : Rdn.escapeValue(authenticationString);
		// A non-empty userDn, which is the ldapDomain argument, is joined to the login directly;
		// the RDN attribute is not used in this form.
		if (userDn != null && userDn.length() > 0)
		{
			return authenticationString + StringDecoder.decode("") + userDn;
		}
		else if (ldapDomainName == null || ldapDomainName.isEmpty())
		{
			return rdnAttribute + StringDecoder.decode("")  + rdnValue;
		}
		else
		{
			// With a domain name present, a system property defaulting to "false" chooses between
			// the bare RDN and the RDN followed by the domain name.
			if (System.getProperty(StringDecoder.decode(""),"false").equalsIgnoreCase(StringDecoder.decode("")))
			{
				return rdnAttribute + StringDecoder.decode("") + rdnValue;
			}
			else
			{
				return rdnAttribute + StringDecoder.decode("") + rdnValue + StringDecoder.decode("") + ldapDomainName;
			}
		}
	}

	private DirContext connect(String ldapHost, String ldapUsername, String ldapDomain, String ldapPassword, String ldapDomainName) throws NamingException
	{
		 
		Properties env = new Properties();

		if (ldapHost.endsWith(StringDecoder.decode("")))
		{
		   	ldapHost = "ldaps://" + ldapHost;
		   	 
		   	// The system property set inside this block is process-wide, so it also holds for
		   	// later connections and any other code in the same JVM.
		   	if (System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode("")))
		   	{
				env.put(StringDecoder.decode(""), MySSLSocketFactory.class.getName() );
			 	
			 	System.setProperty(StringDecoder.decode(""),StringDecoder.decode(""));
		   	}
		}
		else
		{
		   	ldapHost = "ldap://" + ldapHost;
		}

		// The DN is built before the bind type is chosen, even when ldapUsername is null.
		String userDn = buildDn(ldapUsername, ldapDomain, ldapDomainName);
		env.put(StringDecoder.decode(""), StringDecoder.decode(""));

		env.put(StringDecoder.decode(""), ldapHost);

		// A null user name takes the anonymous branch; a password, if one is given, is still added
		// below.
		if (ldapUsername != null)
		{
			env.put(StringDecoder.decode(""), userDn);
			env.put(StringDecoder.decode(""), "simple");
		}
		else
		{
			// anonymous bind when no user name is given
			env.put(StringDecoder.decode(""), StringDecoder.decode(""));
			env.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		if (ldapPassword != null)
		{
			env.put(StringDecoder.decode(""), ldapPassword);
		}

		LoggingFW.log(10000,"LdapCommunication",StringDecoder.decode("") + ldapUsername);
		
		// The environment dump is built only at debug level. One key goes into a masked set, and a
		// system property can replace that set with null before the dump is logged.
		if (LoggingFW.isDebugEnabled("LdapCommunication"))
		{
			Set<Object> masked = new HashSet<Object>();
			masked.add(StringDecoder.decode(""));

			if (System.getProperty(StringDecoder.decode(""),"false").equals(StringDecoder.decode("")) )
			{
				masked = null;
			}

			LoggingFW.log(10000,"LdapCommunication",StringDecoder.decode("") + FileUtil2.propertiesToString(env, masked));
		}

		// Constructing the InitialLdapContext connects and binds, so wrong credentials or an
		// unreachable host show up here as NamingException.
		DirContext dirContext = new InitialLdapContext(env, null);

		LoggingFW.log(10000,"LdapCommunication",StringDecoder.decode("") + dirContext.toString());

		return dirContext;

	}
	/**
	 * Returns the user ids from listUsers in the same order. When useMailAsId is set, users
	 * without mail are logged and left out; an id is null when an entry had no uid attribute.
	 */
	@Override
	public List<String> listUserNames(String ldapHost,String ldapUsername,String ldapPassword,String ldapDomainName, boolean useMailAsId) throws VelroniaException {
		List<String> al = new ArrayList<String>();
		
		List<LdapUser> alUsers = listUsers(ldapHost,ldapUsername,ldapPassword,ldapDomainName);
		for (int i=0; i<alUsers.size(); i++)
		{
			LdapUser ldapUser = alUsers.get(i);
			if (useMailAsId && ldapUser.mail==null)
			{
				LoggingFW.log(20000, this, StringDecoder.decode("") + ldapUser.userId + StringDecoder.decode(""));
			}
			else
			{
				al.add(ldapUser.userId);
			}
		}
		
		return al;
	}
	@Override
	public List<LdapSearchResult> searchGroups(String ldapHost,
			String ldapDomainName, String ldapUsername, String ldapPassword,
			List<LdapUser> alUsers) throws VelroniaException {
		return null;
	}
	@Override
	public List<String> listGroups(String ldapHost,
			String ldapDomainName, String ldapUsername, String ldapPassword)
			throws VelroniaException {
		return null;
	}
	@Override
	public List<String> listOrganizationalUnits(String ldapHost,
			String ldapUsername, String ldapPassword, String ldapDomainName)
			throws VelroniaException {
		List<String> al = new ArrayList<String>();
		List<LdapUser> alUsers = listUsers(ldapHost,ldapUsername,ldapPassword,ldapDomainName);
		for (int i=0; i<alUsers.size(); i++)
		{
			LdapUser ldapUser = alUsers.get(i);
			if (ldapUser.getMail() != null)
			{
				al.add(ldapUser.getMail());
			}
		}
		return al;
	}

	protected String getUidAttribute()
	{
		return uidAttribute;
	}
	
	/**
	 * Connects with null user, domain and password and reads one attribute of the empty name,
	 * which in LDAP is the server's root entry. Each returned attribute's toString form is split
	 * on a separator, and all the pieces are returned in order.
	 */
	@Override
	public List<String> listUserGroups(String ldapHost)
			throws VelroniaException {
		List<String> al = new ArrayList<String>();
		DirContext context = null;
		try {
			context = connect(ldapHost,null,null,null,null);
		
			Attributes atts = context.getAttributes("", new String[]{StringDecoder.decode("")});
            NamingEnumeration all = atts.getAll();
            if (all!=null)
            {
            	while (all.hasMore())
            	{
            		Attribute next = (Attribute) all.next();
            		String s = next.toString();
                    al.addAll(FileUtil2.splitToList(s,StringDecoder.decode("")));
            	}
            }
		} catch (NamingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
		return al;
	}
}
