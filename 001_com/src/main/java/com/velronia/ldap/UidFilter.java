/*
 * Directory variant whose constructor sets the user id attribute to uid.
 */
package com.velronia.ldap;

public class UidFilter extends LdapDirectory2{
	
	public UidFilter() {
		userIdAttr = "uid";
	}
	
}
