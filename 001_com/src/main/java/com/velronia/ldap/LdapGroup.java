/*
 * Holds one directory group: its DN, an optional label and member entries, from which getEmails
 * gathers the member addresses that are not null.
 */
package com.velronia.ldap;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class LdapGroup {
	String name;
	String description;
	List<DirectoryEntry2> members;
	String dn;
	String label;
	List<String> emailList = new ArrayList<String>();
	
	@Override
	public String toString(){
		return getCommonName();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public List<String> getEmails(){
		List<String> emails = new ArrayList<>();
		String temp;
		// members starts as an empty list from the constructor, so a group without members gives
		// an empty result.
		for( DirectoryEntry2 de: members ) {
			if(  (temp = de.getEmail()) != null )
				emails.add( temp );
				
		}
		return emails;
	}
	public String getDescription() {
		return description;
	}
	public LdapGroup(){
		members = new ArrayList<DirectoryEntry2>();
	}
	public String getDn() {
		return dn;
	}
	/**
	 * The label wins when set; otherwise the name is cut from the DN between two decoded markers,
	 * starting one character after the first. dn must then be non-null, and toString depends on
	 * this.
	 */
	public String getCommonName(){
		if ( label!= null )
			return label;
		return dn.substring( dn.indexOf( StringDecoder.decode( "" ) ) + 1,
				dn.indexOf( StringDecoder.decode( "" ) ) );
	}
	public void setDn(String dn) {
		this.dn = dn;
	}

}
