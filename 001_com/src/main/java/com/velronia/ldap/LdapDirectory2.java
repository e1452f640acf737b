/*
 * Looks up users and group memberships in an LDAP directory through JNDI, as one implementation of
 * SessionPolicy. Every method that searches opens a context through connect. connect builds a bind
 * principal with buildFilter and creates an InitialLdapContext. The caller then runs a subtree
 * search whose filter comes from buildUserDn or from the group attribute. Each result's attributes
 * are mapped onto a DirectoryEntry2 by comparing attribute ids case-insensitively with the
 * configured attribute fields. Those fields and the baseDn filter template are shared state, set
 * through configure or the setters, and they should be set before any lookup. listNames and
 * listValidNames only post-process what searchEntries returns.
 */
package com.velronia.ldap;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import unnamed.StringDecoder;

public class LdapDirectory2 implements SessionPolicy {

  protected String serverHost = "";
  /**
   * mailAttr, nameAttr, userIdAttr and groupAttr are compared case-insensitively with each
   * returned attribute id to decide whether its first value fills the mail, name, user id or group
   * of a DirectoryEntry2.
   */
  protected String mailAttr   = "";
  protected String nameAttr   = "";
  /**
   * This field is a filter template, not a search base. buildUserDn substitutes user tokens into
   * it, while searches run under the baseDn method parameter, which shadows this field.
   */
  protected String baseDn     = "";
  /**
   * This is prefixed to the escaped user id in the bind principal when no domain is given.
   * configure resets it to the user attribute when given null or empty.
   */
  protected String rdnAttr    = "uid";
  protected String userIdAttr = "uid";
  protected String groupAttr  = "";

  public void setRdnAttr(String attr) {
    this.rdnAttr = attr;
  }

  public void setUserAttr(String attr) {
    this.userIdAttr = attr;
  }

  /**
   * findUser binds as the user, searches the subtree under baseDn, and returns the first entry
   * whose user id attribute equals userId ignoring case. It returns null when nothing matches, and
   * also on any NamingException, which is logged rather than thrown.
   */
  @Override
  public DirectoryEntry2 findUser(String userId, String password, String domain, String serverHost, String baseDn) {
    LoggingFW.log( 10000, "", StringDecoder.decode("") + userId + StringDecoder.decode("") + domain + StringDecoder.decode("") + serverHost + StringDecoder.decode("") + baseDn);
    String searchBase = safeString(baseDn);
    try {
      DirContext ctx = connect(serverHost, userId, domain, password, baseDn);
      SearchControls sc = new SearchControls();
      sc.setSearchScope( SearchControls.SUBTREE_SCOPE);
      String filter = StringDecoder.decode("");
      filter = StringDecoder.decode("") + userIdAttr + StringDecoder.decode("") + userId + StringDecoder.decode("");
      // The search uses the buildUserDn result, which is built from the baseDn field template and
      // not from the baseDn parameter.
      filter = buildUserDn(userId, domain);
      LoggingFW.log( 10000, "", StringDecoder.decode("") + searchBase + StringDecoder.decode("") + filter);
      NamingEnumeration<SearchResult> results = ctx.search(searchBase, filter, sc);
      while (results.hasMoreElements()) {
        SearchResult sr = (SearchResult) results.next();
        Attributes attrs = sr.getAttributes();
        DirectoryEntry2 entry = new DirectoryEntry2();
        if (attrs != null) {
          boolean gotIt = false;
          NamingEnumeration<?> ae = attrs.getAll();
          while (ae.hasMoreElements()) {
            Attribute attr = (Attribute) ae.next();
            String attrId = attr.getID();
            // Only the first value decides whether an attribute is handled. An attribute whose
            // first value is not a String, such as a byte[] from a binary attribute, is ignored.
            Object o = attr.get(0);
            if ( o == null ) continue;
            String value = "";
            if ( o instanceof String ) {
              value = (String) o;
              // Every value of the group attribute is read here, but only when its first value is
              // a String.
              if( attrId.equalsIgnoreCase( this.groupAttr)) {
                // First group becomes the primary group, the rest are memberships
                NamingEnumeration  nonPrimaryMembers = attr.getAll();
                while (nonPrimaryMembers.hasMoreElements()) {
                  String group = nonPrimaryMembers.nextElement().toString();
                  if ( entry.groupId == null ) 
                    entry.groupId = group;
                  else
                    entry.addMemberOf( group);
                }
              } else if (attrId.equalsIgnoreCase( this.userIdAttr)) {
                entry.setUserId( value.toString());
                // gotIt rejects results that match the filter but carry a different user id. The
                // comparison ignores case, so a stored "ALICE" matches a requested "alice".
                if(  entry.getUserId().equalsIgnoreCase( userId)) gotIt = true;
              } else if (attrId.equalsIgnoreCase( this.nameAttr)) entry.setName( value.toString());
              else if (attrId.equalsIgnoreCase( this.mailAttr)) entry.setEmail( value.toString());
            }
          }
          // An entry without a matching user id is discarded, and the loop moves on to the next
          // search result.
          if ( gotIt) {
            LoggingFW.log(10000, "", StringDecoder.decode("") + entry.uid + StringDecoder.decode("") + entry.groupId);
            ctx.close();
            return entry;
          }
        }
      }
      ctx.close();
    }catch (NamingException e) {
      LoggingFW.log( 10000, "", StringDecoder.decode("") + e.getMessage());
      LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
    }
    // Reached when no result matched or the search failed.
    LoggingFW.log(10000, "", StringDecoder.decode("") + userId + StringDecoder.decode("") + baseDn);
    return null;
  }

  /**
   * Despite its name, this builds the bind principal that connect uses. With a domain, the raw
   * userId is joined to the domain. Without a domain, rdnAttr is joined to the RDN-escaped id, and
   * when baseDn is non-empty a system property decides whether baseDn is appended.
   */
  private String buildFilter(String userId, String userDomain, String baseDn) {
    // Rdn.escapeValue escapes DN specials, so "smith,j" becomes "smith\,j". A null userId stays
    // null and appears as the text "null" after concatenation.
    String rdnValue = userId == null ? null : Rdn.escapeValue( userId);
    if (userDomain == null || userDomain.length() <= 0 ) {
      if( baseDn == null || baseDn.isEmpty()) {
        return this.rdnAttr + StringDecoder.decode("") + rdnValue;
      } else {
        if (System.getProperty( StringDecoder.decode(""), "").equalsIgnoreCase( StringDecoder.decode(""))) 
          return this.rdnAttr + StringDecoder.decode("") + rdnValue;
        else
          return this.rdnAttr + StringDecoder.decode("") + rdnValue + StringDecoder.decode("") + baseDn;
      }
    }
    // The domain form uses userId without escaping.
    return userId + StringDecoder.decode("") + userDomain;
  }

  /**
   * searchRows returns an empty list without contacting the server.
   */
  @Override
  public List<String [] > searchRows(String serverHost, String userId, String password, String baseDn) throws VelroniaException {
    List<String []> list = new ArrayList<String []>();
    return list;
  }

  /**
   * Gathers every search result that carries the group attribute. A CommunicationException is
   * rethrown only for an unknown host or an SSL handshake root cause. For other causes the catch
   * ends without throwing, and the list gathered so far is returned.
   */
  @Override
  public List<DirectoryEntry2> searchEntries(String serverHost, String userId, String domain, String baseDn) throws VelroniaException {
    List<DirectoryEntry2> list = new ArrayList<DirectoryEntry2>();
    String searchBase = safeString(baseDn);
    try {
      DirContext ctx = connect(serverHost, userId, null, domain, baseDn);
      SearchControls sc = new SearchControls();
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
      String filter = StringDecoder.decode("");
      // The domain is empty here, so the domain token is filled with the escaped userId plus
      // separator and nothing after it.
      filter = buildUserDn(userId, "");
      LoggingFW.log(10000, "", StringDecoder.decode("") + filter + StringDecoder.decode("") + searchBase);
      NamingEnumeration<SearchResult> results = ctx.search(searchBase, filter, sc);
      while (results.hasMoreElements()) {
        SearchResult sr = (SearchResult) results.next();
        Attributes attrs = sr.getAttributes();
        DirectoryEntry2 entry = new DirectoryEntry2();

        if (attrs != null) {
          boolean hasGroups = false;
          NamingEnumeration<?> ae = attrs.getAll();
          while (ae.hasMoreElements()) {
            Attribute attr = (Attribute) ae.next(); 
            String attrId = attr.getID();
            Object o = attr.get(0);
            if ( o == null ) continue;
            String value = "";
            // When the first value is not a String, only its class name is logged and the
            // attribute is skipped.
            if ( o instanceof String ) {
              value = (String) o;
              if (attrId.equalsIgnoreCase( this.groupAttr)) {
                // hasGroups is set as soon as the group attribute appears with a String first
                // value. Entries without it never reach the list.
                hasGroups = true;
                NamingEnumeration  nonPrimaryMembers = attr.getAll();
                while (nonPrimaryMembers.hasMoreElements()) {
                  String g = nonPrimaryMembers.nextElement().toString();
                  if ( entry.groupId == null ) entry.groupId = g;
                  else entry.addMemberOf( g);
                }
              } else if (attrId.equalsIgnoreCase(this.userIdAttr)) entry.setUserId( value.toString());
              else if (attrId.equalsIgnoreCase(this.nameAttr)) entry.setName( value.toString());
              else if (attrId.equalsIgnoreCase(this.mailAttr)) entry.setEmail( value.toString());
            
            } else LoggingFW.log( 10000, "", StringDecoder.decode("") + o.getClass().getName());
          }
          // Only entries that carry group information are returned
          if ( hasGroups ) {
            // The trace check avoids building the message when tracing is off.
            if ( LoggingFW.isTraceEnabled("")) LoggingFW.log( 10000, "", StringDecoder.decode("") + entry.uid + StringDecoder.decode("") + entry.getName());
            list.add( entry);
          }
        }
      }

      ctx.close();
    } catch (javax.naming.CommunicationException e) {
      if ( e.getRootCause() != null && e.getRootCause() instanceof java.net.UnknownHostException) 
        throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
      else if ( e.getRootCause() != null && e.getRootCause() instanceof javax.net.ssl.SSLHandshakeException) 
        throw new VelroniaException(StringDecoder.decode("") + e.getRootCause().getMessage() + StringDecoder.decode("") + e.getMessage(), e);
    } catch (NamingException e) {
      throw new VelroniaException( e.getMessage(), e);
    }
    return list;
  }
  protected String getUserAttr() {
    return this.userIdAttr;
  }
  @Override
  public List<String> listValues(String url) throws VelroniaException {
    List<String>  values = new ArrayList<String> ();
    try {
      // A null userId makes connect take its no-user branch, so the principal that buildFilter
      // computes is not put into the environment.
      DirContext ctx = connect( url, null,null,null,null);
      String [] attrIds     = { StringDecoder.decode("")};
      NamingEnumeration<? extends Attribute> attrs = ctx.getAttributes( "", attrIds).getAll();
      if ( attrs != null) {
        while (attrs.hasMore()) {
          Attribute attr = (Attribute)  attrs.next();
          values.addAll( FileUtil2.tokenize( attr.toString(), StringDecoder.decode("")));
        }
      }
    } catch (NamingException e) {
      throw new VelroniaException( e.getMessage(), e);
    }
    return values;
  }
  @Override
  public List<String> listNames(String serverHost, String userDomain, String password, String baseDn) throws VelroniaException {
    List<String>  names = new ArrayList<String> ();
    List<DirectoryEntry2> list = this.searchEntries( serverHost, userDomain, password, baseDn);
    for (int i = 0; i < list.size(); i++) {
      DirectoryEntry2 e = (DirectoryEntry2) list.get( i);
      if ( list.get( i).getName() != null) {
        names.add( e.getName());
      }
    }
    return names;
  }
  @Override
  public List<String> listIds(String serverHost, String userDomain, String password, String baseDn) throws VelroniaException {
    return null;
  }

  /**
   * Opens an LDAP context on the given server, binding as the user when one is given.
   */
  private DirContext connect(String serverHost, String userId, String userDomain, String password, String baseDn)
    throws NamingException {
    Properties env = new Properties();
    if ( serverHost.endsWith( StringDecoder.decode("") )) {
      serverHost = "" + serverHost;
    } else {
      serverHost = "" + serverHost; 
    }
    // The principal's shape depends on the domain, on baseDn and on a system property, as set out
    // in buildFilter.
    String _userId = buildFilter(userId, userDomain, baseDn);

    String     _pass = StringDecoder.decode("");
    String providerUrl = serverHost;
    env.put( StringDecoder.decode(""), _pass);
    env.put( StringDecoder.decode(""), providerUrl);
    // With a user, the principal and a second key are set. Without one, two keys receive fixed
    // decoded values instead.
    if ( userId != null) {
      env.put(StringDecoder.decode(""), _userId);
      env.put(StringDecoder.decode(""), "");
    }else {
      env.put(StringDecoder.decode(""), StringDecoder.decode(""));
      env.put( StringDecoder.decode(""), StringDecoder.decode(""));
    }
      
    // A null password leaves its key out of the environment.
    if ( password != null ) {
      env.put(StringDecoder.decode(""), password);
    }
    LoggingFW.log(10000, "", StringDecoder.decode("") + userId);
    // The environment is described only when tracing is on. hideEntries names keys to pass as
    // hidden and is replaced by null when a system property equals a decoded value.
    if ( LoggingFW.isTraceEnabled("")) {
      Set<String>  hideEntries      = new HashSet<String> ();
      hideEntries.add( StringDecoder.decode(""));
      if ( System.getProperty(StringDecoder.decode(""), "").equals( StringDecoder.decode(""))) hideEntries = null;
      LoggingFW.log( 10000, "", StringDecoder.decode("") + FileUtil2.describeProperties( env, hideEntries));
    }
    // Constructing InitialLdapContext opens the connection, so connection and bind failures
    // surface here as NamingException to the calling method.
    DirContext ctx = new InitialLdapContext( env, null);
    LoggingFW.log( 10000, "", StringDecoder.decode("") + ctx.toString());
    return ctx;
  }

  /**
   * buildUserDn fills two tokens in the baseDn template. One gets the escaped userId, and the
   * other gets the escaped userId joined to userDomain. A null template yields an empty filter.
   */
  protected String buildUserDn( String userId, String userDomain) {
    if ( baseDn == null ) return "";
    String filter = baseDn;
    filter = FileUtil2.replaceToken( filter, StringDecoder.decode(""), userId == null ? null : LdapDirectory.escapeFilterValue( userId));
    // A null userId becomes the text "null" before escaping.
    filter = FileUtil2.replaceToken( filter, StringDecoder.decode(""), LdapDirectory.escapeFilterValue( userId + StringDecoder.decode("") + userDomain));
    return filter;
  }

  /**
   * Maps null and empty strings to "" so searches always get a non-null base.
   */
  protected String safeString(String s) {
    return ( s == null || s.isEmpty()) ? "" : s;
  }

  /**
   * The no-argument constructor leaves the defaults, so rdnAttr and userIdAttr start as uid and
   * baseDn as empty.
   */
  public LdapDirectory2() {
  }

  @Override
  public List<LdapGroup> fillEntries( String baseDN, String userId, String domain, String password, List<DirectoryEntry2> entries) throws VelroniaException {
    return null;
  }
  @Override
  public List<String> listValidNames(String baseDN, String userId, String domain, String password, boolean requireGroup) throws VelroniaException {
    List<String> entries = new ArrayList<String> ();    
    List<DirectoryEntry2> list = this.searchEntries(baseDN, userId, domain, password);
    for ( int i = 0; i < list.size(); i++) {
      DirectoryEntry2 ent = list.get( i);
      if ( requireGroup && ent.groupId == null ) {
        LoggingFW.log( 20000, this, StringDecoder.decode("") + ent.uid + StringDecoder.decode(""));
      } else {
        entries.add( ent.uid);
      }
    }
    return entries;
  }

  /**
   * Sets the user id attribute, the RDN attribute and the base DN template.
   */
  public void configure(String userAttr, String rdnAttr, String baseDN) {
    this.userIdAttr = userAttr;
    if ( rdnAttr == null || rdnAttr.isEmpty()) this.rdnAttr = userAttr; // rdn defaults to the user attribute
    else this.rdnAttr = rdnAttr;
    // With null or empty input, baseDn becomes "". For example, configure("cn", "", "") sets
    // userIdAttr and rdnAttr to cn and leaves an empty template.
    if ( baseDN == null || baseDN.isEmpty()) this.baseDn = "";
    else this.baseDn = baseDN;
  }

  @Override
  public boolean isMember(String groupToVerify, String userDomain, String userId, String password, String serverHost, String baseDn) throws VelroniaException {
    String searchBase = safeString(baseDn);
    // a simple bind without a password is an anonymous one and proves nothing
    if (password == null || password.isEmpty()) return false;
    try {
      DirContext ctx = connect(serverHost, userId, userDomain, password, baseDn);
      SearchControls sc = new SearchControls();
      sc.setSearchScope( SearchControls.SUBTREE_SCOPE);
      // The group name is lowercased before escaping, so "Admins" is searched as "admins". A null
      // group name throws NullPointerException here, inside the try but outside both catch
      // clauses.
      String filter = StringDecoder.decode("") + groupAttr + StringDecoder.decode("") + LdapDirectory.escapeFilterValue( groupToVerify.toLowerCase()) + StringDecoder.decode("");
      NamingEnumeration<SearchResult> results = ctx.search(searchBase, filter, sc);
      while (results.hasMoreElements()) {
        SearchResult sr = (SearchResult) results.next();
        Attributes attrs = sr.getAttributes();
        DirectoryEntry2 entry = new DirectoryEntry2();
        if (attrs != null) {
          boolean gotIt = false;
          NamingEnumeration<?> ae = attrs.getAll();
          while (ae.hasMoreElements()) {
            Attribute attr = (Attribute) ae.next();
            String attrId = attr.getID();
            Object o = attr.get(0);
            if ( o == null ) continue;
            String value = "";
            if ( o instanceof String ) {
              value = (String) o;
              if( attrId.equalsIgnoreCase( this.groupAttr)) {
                NamingEnumeration  nonPrimaryMembers = attr.getAll();
                while (nonPrimaryMembers.hasMoreElements()) {
                  entry.addMemberOf( nonPrimaryMembers.nextElement().toString());
                }
              } else if( attrId.equalsIgnoreCase( this.userIdAttr)) {
                entry.setUserId( value.toString());
                // As in findUser, only a result whose user id matches ignoring case counts as
                // proof of membership.
                if(  entry.getUserId().equalsIgnoreCase( userId)) gotIt = true;
              } else if( attrId.equalsIgnoreCase( this.nameAttr)) {
                entry.setName( value.toString());
              } else if( attrId.equalsIgnoreCase( this.mailAttr)) {
                entry.setEmail( value.toString());
              }
            }
          }
          if ( gotIt) {
            ctx.close();
            return true;
          }
        }
      }
      ctx.close();
    } catch (javax.naming.CommunicationException e) {
      if ( e.getRootCause() != null && e.getRootCause() instanceof java.net.UnknownHostException) {
        throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
      } else if ( e.getRootCause() != null && e.getRootCause() instanceof javax.net.ssl.SSLHandshakeException) {
        throw new VelroniaException(StringDecoder.decode("") + e.getRootCause().getMessage() + StringDecoder.decode("") + e.getMessage(),e);
      } else if ( e.getRootCause() != null && e.getRootCause() instanceof java.net.ConnectException) {
        // A ConnectException root cause reports only the cause's message.
        throw new VelroniaException(StringDecoder.decode("") + e.getRootCause().getMessage());
      } else {
        throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
      }
    } catch (NamingException e) {
      LoggingFW.log(10000, "", StringDecoder.decode("") + e.getMessage());
      LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
      throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
    }
    // false means the search ran but no result carried a matching user id.
    return false;
  }
 
}
