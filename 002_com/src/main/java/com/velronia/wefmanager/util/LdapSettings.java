/*
 * Plain public-field holder for one directory server's settings; toString joins all eight values
 * with single spaces, host first, printing unset ones as null.
 */
package com.velronia.wefmanager.util;

/**
 * One directory server that users may sign in against
 */
public class LdapSettings {

	public String domain;
	public String host;
	public String baseDn;
	public String memberOf;
	public String ldapType;
	public String userNameAttr;
	public String userRdnAttr;
	public String uoFilter;

	@Override
	public String toString() {
		return host + " " + domain + " " + baseDn + " " + memberOf + " " + ldapType + " " + userNameAttr + " " + userRdnAttr + " " + uoFilter;
	}
}
