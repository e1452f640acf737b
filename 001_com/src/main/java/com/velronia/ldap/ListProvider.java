/*
 * Adds no members to com.velronia.commons.ldap.LdapCommunication; it only exposes that class under
 * this name.
 */
package com.velronia.ldap;

public class ListProvider extends com.velronia.commons.ldap.LdapCommunication {
}
