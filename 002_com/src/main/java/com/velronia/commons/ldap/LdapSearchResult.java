package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.List;

public class LdapSearchResult {

	String rawDn; // raw LDAP value as per LDAP's syntax
	String domain; // Search domain
	String searchBase; // Search within this DIT
	String commonName; // used instead of the name parsed from rawDn

	List<LdapUser> entries;
	List<String> values = new ArrayList<String>();

	public void setRawDn(String rawDn) {
		this.rawDn = rawDn;
	}

	public String getSearchBase() {
		return searchBase;
	}

	public String getRawDn() {
		return rawDn;
	}

	public String getCommonName() {
		if (commonName != null) {
			return commonName;
		}
		return rawDn.substring(rawDn.indexOf(unnamed.M.B("")) + 1, rawDn.indexOf(unnamed.M.B(""))); //$NON-NLS-1$		
	}

	@Override
	public String toString() {
		return getCommonName();
	}

	public String getDomain() {
		return domain;
	}	

	/**
	 * Returns the valid mail values of the entries contained in this object
	 * @return the list of mail values
	 */
	public List<String>getEntryValues(){
		List<String> results = new ArrayList<String>();
		String mail;
		for (LdapUser ldapUser: entries){
			if ((mail = ldapUser.getValidMail()) != null){
				results.add(mail);
			}
		}		
		return results;
	}
	
	public void setSearchBase(String string) {
		this.searchBase = string;
	}

	public LdapSearchResult() {
		entries = new ArrayList<LdapUser>();
	}

}
