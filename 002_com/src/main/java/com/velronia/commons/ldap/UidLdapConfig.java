/*
 * LdapCommunication variant whose constructor fixes the user-ID attribute to uid.
 */
package com.velronia.commons.ldap;

public class UidLdapConfig extends LdapCommunication {
	
	public UidLdapConfig() {
		super();
		uidAttribute = "uid";			 //$NON-NLS-1$
	}
}
