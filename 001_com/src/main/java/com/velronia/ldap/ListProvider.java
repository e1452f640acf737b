package com.velronia.ldap;

public class ListProvider extends LdapDirectory2 {
}
