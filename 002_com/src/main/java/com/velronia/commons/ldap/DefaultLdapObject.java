/*
 * Declares a subclass that adds no members to LdapCommunication and inherits all its behaviour.
 */
package com.velronia.commons.ldap;

public class DefaultLdapObject extends LdapCommunication {

}
