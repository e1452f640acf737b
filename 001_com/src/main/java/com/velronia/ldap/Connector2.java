package com.velronia.ldap;

import com.velronia.config.ProcessingException;

import java.util.List;

public interface Connector2 {
	static final String LOG_CATEGORY = "LdapCommunication";
	static final String INVALID_USER_PREFIX = "someInvalidUser@";

	DirectoryEntry2 findAccount (String url, String bindDn, String password, String baseDn, String uid);

	List<DirectoryEntry2> findAccounts (String url, String bindDn, String password, String baseDn) throws ProcessingException;

	boolean authenticateUser (String url, String bindDn, String password, String baseDn, String userId,
			String userDn) throws ProcessingException;
	
	List<String[]> findAttributeRows (String url, String bindDn, String password, String baseDn) throws ProcessingException;

	List<LdapGroup> updateGroups (String url, String bindDn, String password, String baseDn, List<DirectoryEntry2 >list) throws ProcessingException ;


	List<String> listDirectoryNames(String url, String bindDn, String password, String baseDn, boolean prefixCN) throws ProcessingException ;

	List<String> findMailAddresses(String url, String bindDn, String password, String baseDn) throws ProcessingException ;

	List<String> listGroupMembers(String url, String bindDn, String password, String baseDn) throws ProcessingException ;

	List<String> listNames(String fileName) throws ProcessingException ;
}
