package com.velronia.commons.ldap;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This class provides support to retrieve contents of portions of the LDAP
 * Directory
 */
public class LdapDirectory {
	/** Load the groups */
	public static final int LOAD_GROUPS = 1;
	/** Load the users */
	public static final int LOAD_USERS = 2;
	/** List of LDAP groups */
	private List<LdapSearchResult> groups;
	/** List of LDAP users */
	private List<LdapUser> users;
	/** Load the contacts */
	public static final int LOAD_CONTACTS = 4;
	/** List of LDAP contacts */
	private List<LdapEntry> contacts;
	/** Group LDAP filter */
	private String groupFilter = "(&(objectCategory=Group)(objectClass=group))";
	/** User LDAP filter */
	private String userFilter = "(&(objectCategory=Person)(objectClass=User))";
	/** Contact LDAP filter */
	private String contactFilter = "";
	/** Organizational Person filter */
	private String organizationalPersonFilter;
	/** Group of names filter */
	private String groupOfNamesFilter;
	/** custom recipient filter */
	private String customRecipientFilter;
	/** The LDAP Connection */
	private LdapClient connection;
	/** The base DN */
	private String baseDn;
	/** The organizational persons */
	private List<DirectoryEntry> persons;
	/** The group of names persons */
	private List<DirectoryEntry> groupOfNames;
	/** The custom recipients */
	private List<DirectoryEntry> customRecipients;

	/**
	 * Constructor
	 * <p>
	 * 
	 */
	public LdapDirectory () {
		organizationalPersonFilter = "(&(objectClass=Person)(objectClass=organizationalPerson))";
		customRecipientFilter = "(&(objectClass=Person)(objectClass=custom-recipient))";
		groupOfNamesFilter = "(&(objectClass=Person)(objectClass=groupOfNames))";
	}

	/**
	 * Return the list of LDAP groups
	 * <p>
	 * 
	 */
	public List<LdapSearchResult> getGroups () {
		return groups;
	}

	/**
	 * Return the base DN to start the search
	 * <p>
	 * 
	 */
	public String getBaseDn () {
		return baseDn;
	}

	/**
	 * Return the filter selected for querying groups
	 * <p>
	 * 
	 */
	public String getGroupFilter () {
		return groupFilter;
	}

	/**
	 * Return the filter selected for querying users
	 * <p>
	 * 
	 */
	public String getUserFilter () {
		return userFilter;
	}

	/**
	 * Return the filter selected for querying contacts
	 * <p>
	 * 
	 */
	public String getContactFilter () {
		return contactFilter;
	}

	/**
	 * Return the persons
	 * <p>
	 * 
	 */
	public List<DirectoryEntry> getPersons () {
		return persons;
	}

	/**
	 * Extract the persons from LDAP
	 * <p>
	 * 
	 */
	public void loadPersonsAndGroups () throws LDAPException {
		// Load the Group Of Names
		connection.setBaseDn (groupOfNamesFilter);
		groupOfNames = connection.searchContacts ();
		// Load the custom recipients
		connection.setBaseDn (customRecipientFilter);
		customRecipients = connection.searchContacts ();
		// Load the organizational persons
		connection.setBaseDn (organizationalPersonFilter);
		persons = connection.searchContacts ();
	}

	/**
	 * Connect to the LDAP server
	 * <p>
	 * 
	 */
	public void connect (String host, String user, String pwd, String base) throws LDAPException {
		connection = new LdapClient ();
		connection.setHost (host);
		connection.setPrincipal (user, "");
		connection.setPassword (pwd);
		connection.setFilter (base);
		baseDn = base;
		connection.connect ();
	}

	/**
	 * Load selected objects from the directory
	 * <p>
	 * 
	 * @param action Actions combined as bit flags. The following are accepted<ul>
	 *            <li>LdapDirectory.LOAD_CONTACTS</li>
	 *            <li>LdapDirectory.LOAD_GROUPS</li>
	 *            <li>LdapDirectory.LOAD_USERS</li>
	 *            </ul>
	 */
	public void loadSelected (int action) throws LDAPException {
		if ((action & LOAD_GROUPS) == LOAD_GROUPS) {
			connection.setBaseDn (groupFilter);
			groups = connection.searchEntries ();
		}
		if ((action & LOAD_USERS) == LOAD_USERS) {
			connection.setBaseDn (userFilter);
			users = connection.searchUsers ();
		}
		if ((action & LOAD_CONTACTS) == LOAD_CONTACTS) {
			connection.setBaseDn (contactFilter);
			contacts = connection.searchGroups ();
		}
	}

	/**
	 * Return the list of LDAP contacts
	 * <p>
	 * 
	 */
	public List<LdapEntry> getContacts () {
		return contacts;
	}

	/**
	 * A convenience method to reload the directory
	 * <p>
	 * 
	 */
	public void reload () throws LDAPException {
		if (connection == null) {
			throw new LDAPException (StringDecoder.decode (""));
		}
		connection.close ();
	}

	/**
	 * Find the users from the directory that belong to the selected group
	 * <p>
	 * 
	 * @param group The selected group
	 */
	public Vector<LdapUser> findUsersByGroup (String group) {
		Vector<LdapUser> foundUsers = new Vector<LdapUser> ();
		for (int i = 0; i < users.size(); i++) {
			LdapUser user = users.get( i);
			Vector v;
			if (!(v = user.getGroups()).isEmpty()) {
				for (int j = 0; j < v.size(); j++) {
					if (((String) v.get( j)).trim().equalsIgnoreCase(group)) {
						foundUsers.add( user);
						break;
					}
				}
			}
		}
		return foundUsers;
	}

	/**
	 * Find the users from the directory that have the specified name
	 * <p>
	 * 
	 * @param name The name to look for
	 */
	public Vector<LdapUser> findUsersByName (String name) {
		Vector<LdapUser> foundUsers = new Vector<LdapUser> ();
		for (int i = 0; i < users.size(); i++) {
			LdapUser user = users.get( i);
			if (user.isPrimary()) {
				String s = null;
				if ((s = user.extractSegment()) != null && s.equalsIgnoreCase(name)) {
					foundUsers.add( user);
				}
			}
		}
		return foundUsers;
	}

	/**
	 * @return Returns the users.
	 */
	public List<LdapUser> getUsers () {
		return users;
	}

	/**
	 * @return Returns the groupOfNames.
	 */
	public List<DirectoryEntry> getGroupOfNames () {
		return groupOfNames;
	}

	/**
	 * @return Returns the customRecipients.
	 */
	public List<DirectoryEntry> getCustomRecipients () {
		return customRecipients;
	}
}
