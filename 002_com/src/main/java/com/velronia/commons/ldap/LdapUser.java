/*
 * Holds one directory entry as package-private fields that LdapSearchClient2 reads and writes
 * directly, with helpers for aliases, groups and addresses and for choosing a usable mail address.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.net.mail.MailUtil;

import java.util.HashSet;
import java.util.Vector;

public class LdapUser {
	String userId;
	String mail;
	String displayName;
	String givenName;
	String lastName;
	String dn;
	Vector<String> groups; 	
	boolean primary;
	/**
	 * As a HashSet, it collapses duplicate aliases and gives them no defined order.
	 */
	HashSet<String> aliases;
	
	Vector<String> addresses = new Vector<String>();	
	
	public LdapUser() {
		groups = new Vector<String>();
		aliases = new HashSet<String>();
	}

	public String getMail() {
		return mail;
	}
	
	public void addAlias(String alias) {
		aliases.add(alias);
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Vector<String> getGroups() {
		return groups;
	}
	
	public void addAddress(String address) {
		// Once an address matches the unnamed.M.B value ignoring case, primary becomes true and no
		// method here resets it.
		if (address.equalsIgnoreCase(unnamed.M.B("")))
			primary = true;
		
		addresses.add(address);
	}
	
	public String extractSegment() {
		String strSegment = null;
		// Overwrites givenName with its lower-cased form, so calling this changes the object; a
		// null givenName throws NullPointerException.
		givenName = givenName.toLowerCase();

		if (givenName.indexOf(unnamed.M.B("")) >= 0) {
			// The segment starts three characters past the start marker and ends before the next
			// end marker found after that point, so a marker at index 4 gives a segment beginning
			// at index 7; with no end marker, substring throws StringIndexOutOfBoundsException.
			strSegment = givenName.substring(givenName.indexOf(unnamed.M.B("")) + 3,
					givenName.indexOf(unnamed.M.B(""), givenName.indexOf(unnamed.M.B("")) + 3));
		}
		return strSegment;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Vector<String> getAddresses() {
		return addresses;
	}
	
	public void setUserId(String value) {
		userId = value;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String value) {
		givenName = value;
	}
	
	@Override
	public String toString() {
		return userId;
	}

	public void addGroup(String group) {
		groups.add(group);
	}
	
	public String getValidMail() {
		// Prefers the primary mail, then the first alias MailUtil accepts in set iteration order,
		// and returns null if none qualifies.
		if (MailUtil.isValidEmail(mail))
			return mail;
		
		for (Object address: getAliasArray()) {
			if (address != null && MailUtil.isValidEmail(address.toString()))
				return address.toString();
		}
		return null;
	}
	
	public Object[] getAliasArray() {
		return aliases.toArray();
	}

	public String getLastName() {
		return lastName;
	}

	public String getDn() {
		return dn;
	}
}
