/*
 * Checked exception thrown by LdapSynchronizer's connect, load and validation methods, with or
 * without a message.
 */
package com.velronia.ldap;

public class LdapException extends Exception {

	public LdapException( String msg ) {
		super( msg );
	}

	public LdapException() {
	}
}
