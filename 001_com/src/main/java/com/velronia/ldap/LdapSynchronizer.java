/*
 * Wraps an LdapQuery client: connect must run first to create and bind it, after which
 * loadSelected and loadAddressLists run filtered searches and cache the results in fields read
 * back through the getters. getUsersInGroup and findUsersByUid then search the cached user list in
 * memory, so they need loadSelected with FLAG_USERS beforehand. Each load step sets the filter on
 * the shared client before it searches.
 */
package com.velronia.ldap;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Loads users, groups, contacts and address lists from an LDAP server.
 */
public class LdapSynchronizer {

	private List<DirectoryEntry> organizationalPersons;
	private List<DirectoryEntry> groupOfNames;
	private List<LdapContact> contacts;
	private List<LdapGroup> groups;
	private List<DirectoryEntry2> users;
	private List<DirectoryEntry> customRecipients;
	private String baseDn;

	private LdapQuery client;

	public List<LdapContact> getContacts() {
		return contacts;
	}

	public List<DirectoryEntry> getOrganizationalPersons() {
		return organizationalPersons;
	}

	public List<DirectoryEntry> getGroupOfNames() {
		return groupOfNames;
	}

	public List<DirectoryEntry> getCustomRecipients() {
		return customRecipients;
	}

	/**
	 * A user matches when any of its group names, trimmed, equals groupName ignoring case; the
	 * break adds each user at most once. users is null until users are loaded.
	 */
	public Vector<DirectoryEntry2> getUsersInGroup(String groupName) {
		Vector<DirectoryEntry2> usersInGroup = new Vector<DirectoryEntry2>();
		Vector<String> groups;
		DirectoryEntry2 de;
		String temp;
		for (int i = 0; i < users.size(); i++) {
			de = users.get(i);
			if (!(groups = de.getGroupNames()).isEmpty()) {
				for (int j = 0; j < groups.size(); j++) {
					temp = groups.get(j);
					if (temp.trim().equalsIgnoreCase(groupName)) {
						usersInGroup.add(de);
						break;
					}
				}
			}
		}
		return usersInGroup;
	}

	public List<DirectoryEntry2> getUsers() {
		return users;
	}

	/**
	 * Each call replaces the client; the domain also becomes the base DN returned by getBaseDn.
	 */
	public void connect(String url, String bindId, String password, String domain) throws LdapException {
		client = new LdapQuery();
		client.setUrl(url);
		client.setBindId(bindId, "");
		client.setPassword(password);
		client.setBaseDn(domain);
		baseDn = domain;
		client.connect();
	}

	/**
	 * Bit flags combined with |; for example FLAG_GROUPS | FLAG_USERS, which is 3, loads groups
	 * and users but not contacts.
	 */
	public static final int FLAG_GROUPS = 1;
	public static final int FLAG_USERS = 2;
	public static final int FLAG_CONTACTS = 4;

	/**
	 * Lists not selected keep their previous value, null if never loaded; the searches run in the
	 * order groups, users, contacts, each setting its own filter first.
	 */
	public void loadSelected(int flag) throws LdapException {
		if ((flag & FLAG_GROUPS) == FLAG_GROUPS) {
			client.setFilter(groupFilter);
			groups = client.searchGroups();
		}
		if ((flag & FLAG_USERS) == FLAG_USERS) {
			client.setFilter(userFilter);
			users = client.searchUsers();
		}
		if ((flag & FLAG_CONTACTS) == FLAG_CONTACTS) {
			client.setFilter(contactFilter);
			contacts = client.searchContacts();
		}

	}

	public List<LdapGroup> getGroups() {
		return groups;
	}

	private String userFilter = "(&(objectCategory=Person)(objectClass=User))";

	private String groupFilter = "(&(objectCategory=Group)(objectClass=group))";
	private String contactFilter;
	private String organizationalPersonFilter;
	private String customRecipientFilter;
	private String groupOfNamesFilter;

	public LdapSynchronizer() {
		contactFilter = "";
		organizationalPersonFilter = "(&(objectClass=Person)(objectClass=organizationalPerson))";
		customRecipientFilter = "(&(objectClass=Person)(objectClass=custom-recipient))";
		groupOfNamesFilter = "(&(objectClass=Person)(objectClass=groupOfNames))";

	}

	/**
	 * Only entries where hasUserId is true are compared, ignoring case; several entries can share
	 * a uid, and no match gives an empty vector.
	 */
	public Vector<DirectoryEntry2> findUsersByUid(String uid) {
		Vector<DirectoryEntry2> result = new Vector<DirectoryEntry2>();

		DirectoryEntry2 de;
		String candidate;
		for (int i = 0; i < users.size(); i++) {
			de = users.get(i);
			candidate = null;
			if (de.hasUserId()) {
				candidate = de.getUserId();
				if (candidate != null && candidate.equalsIgnoreCase(uid))
					result.add(de);
			}
		}
		return result;
	}

	/**
	 * Throws if no client has been connected; otherwise lets the client check
	 * its connection.
	 */
	public void validateConnection() throws LdapException {
		// Guards against calls made before connect.
		if (client == null)
			throw new LdapException(StringDecoder.decode(""));
		client.checkConnection();
	}

	public String getContactFilter() {
		return contactFilter;
	}

	public String getBaseDn() {
		return baseDn;
	}

	/**
	 * Runs three searches in order; if a later one throws, the lists from earlier searches have
	 * already been replaced.
	 */
	public void loadAddressLists() throws LdapException {
		client.setFilter(groupOfNamesFilter);
		groupOfNames = client.searchEntries();

		client.setFilter(customRecipientFilter);
		customRecipients = client.searchEntries();

		client.setFilter(organizationalPersonFilter);
		organizationalPersons = client.searchEntries();

	}

	public String getGroupFilter() {
		return groupFilter;
	}

	public String getUserFilter() {
		return userFilter;
	}
}
