/*
 * Checked exception type that carries an optional message string.
 */
package com.velronia.commons.ldap;

public class LDAPException extends Exception {
    public LDAPException(String message) {
        super(message);
    }

    public LDAPException() {
    }
}
