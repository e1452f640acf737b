/*
 * Holds one account as filled by LdapQuery.searchAccounts: display name, primary email,
 * organization, a set of alias addresses, group names, a list of raw values and one separate raw
 * value. getEmail picks a usable address, addRawValue may flag the entry as hidden, and
 * extractCommonName parses the separate raw value.
 */
package com.velronia.ldap;

import com.velronia.commons.net.mail.MailUtil;

import java.util.HashSet;
import java.util.Vector;

import unnamed.StringDecoder;

public class DirectoryEntry2 {
	HashSet<String> aliases = new HashSet<String>();
	String displayName, primaryEmail, organization;
	String rawValue;
	Vector<String> groups = new Vector<String> ();
	Vector<String> rawValues = new Vector<String> ();
	boolean hidden;
	
	public String getEmail() {
		// A valid primary email wins; otherwise the first valid alias is returned in HashSet
		// iteration order, which is not fixed when several aliases qualify, and null comes back
		// when none is valid.
		if (MailUtil.isValidEmail(primaryEmail)) return primaryEmail;
		for (Object o : this.getAliasArray()) {
			if (o != null) {
				if (MailUtil.isValidEmail(o.toString())) return o.toString();
			}
		}
		return null;
	}

	public void addGroup (String groupName) {
		groups.add(groupName);
	}

	public String toString() {
		return displayName;
	}

	public void setPrimaryEmail(String primaryEmail2) {
		primaryEmail = primaryEmail2;
	}

	public void addAlias(String alias) {
		aliases.add(alias);
	}

	public Object[] getAliasArray() {
		return aliases.toArray();
	}

	public String getPrimaryEmail() {
		return primaryEmail;
	}
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setOrganization(String value) {
		organization = value;
	}

	public String getOrganization() {
		return organization;
	}

	public Vector<String> getGroups() {
		return groups;
	}

	public void addRawValue(String value) {
		// A case-insensitive match against one decoded value sets hidden, and nothing in this
		// class ever resets it to false.
		if (value.equalsIgnoreCase(StringDecoder.decode("")))
			hidden = true;
		rawValues.add (value);
	}

	public Vector<String> getRawValues() {
		return rawValues;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Requires rawValue to be set first. The field itself is lowercased here, so getRawValue
	 * returns the lowercase form afterwards. The name starts three characters after the marker and
	 * ends at the next terminator, and it stays null when the marker is absent.
	 */
	public String extractCommonName() {
		rawValue = rawValue.toLowerCase();
		String cn = null;
		if (rawValue.indexOf(StringDecoder.decode("")) >= 0)
			cn = rawValue.substring(rawValue.indexOf(StringDecoder.decode("")) + 3, rawValue.indexOf (StringDecoder.decode(""), rawValue.indexOf(StringDecoder.decode("")) + 3));
		return cn;
	}

	public void setRawValue(String rawValue2) {
		rawValue = rawValue2;
	}

	public String getRawValue () {
		return rawValue;
	}

}
