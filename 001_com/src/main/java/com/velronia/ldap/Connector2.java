/*
 * Declares directory operations for accounts, authentication, attribute rows, groups, names, mail
 * addresses and group members. Each of them receives the server URL, bind DN, password and base DN
 * as arguments. listNames is the exception and takes only a file name.
 */
package com.velronia.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

public interface Connector2 {
	/**
	 * LdapSearcher checks whether this category is enabled before logging the connection
	 * environment, and then logs under it.
	 */
	static final String LOG_CATEGORY = "LdapCommunication";
	static final String INVALID_USER_PREFIX = "someInvalidUser@";

	DirectoryEntry2 findAccount (String url, String bindDn, String password, String baseDn, String uid);

	List<DirectoryEntry2> findAccounts (String url, String bindDn, String password, String baseDn) throws VelroniaException;

	boolean authenticateUser (String url, String bindDn, String password, String baseDn, String userId,
			String userDn) throws VelroniaException;
	
	List<String[]> findAttributeRows (String url, String bindDn, String password, String baseDn) throws VelroniaException;

	List<LdapGroup> updateGroups (String url, String bindDn, String password, String baseDn, List<DirectoryEntry2 >list) throws VelroniaException ;


	List<String> listDirectoryNames(String url, String bindDn, String password, String baseDn, boolean prefixCN) throws VelroniaException ;

	List<String> findMailAddresses(String url, String bindDn, String password, String baseDn) throws VelroniaException ;

	List<String> listGroupMembers(String url, String bindDn, String password, String baseDn) throws VelroniaException ;

	List<String> listNames(String fileName) throws VelroniaException ;
}
