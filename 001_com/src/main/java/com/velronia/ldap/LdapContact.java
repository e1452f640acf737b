/*
 * Holds one recipient's address and display name as filled by LdapQuery.searchRecipients; toString
 * returns the address, not the name.
 */
package com.velronia.ldap;

/**
 * Represents an LDAP entry
 */
public class LdapContact {
	private String displayName, address;

	public void setAddress(String string) {
		address = string;
	}

	public String getAddress() {
		return address;
	}

	public String toString() {
		return address;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String string) {
		displayName = string;
	}
}
