/*
 * Declares directory operations that each take a host, a domain and a binding account with its
 * password, then authenticate a user or return groups, user names, organizational units, attribute
 * rows or user records. Only listUserGroups takes just a user name, leaving connection details to
 * the implementation. Every method except findUser declares VelroniaException.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

/**
 * Wrapper around LDAP directory operations.
 */

public interface LdapConnector {
    /**
     * Interface fields are implicitly public static final, so this name and the prefix below are
     * constants shared by every implementation.
     */
    String communicationName = "LdapCommunication";
    String invalidUserPrefix = "someInvalidUser@"; // prefix of a dummy account name

    public boolean authenticate(String host, String domain, String connectingAccount,
            String connectingPassword, String username, String password) throws VelroniaException;

    public List<String> listGroups(String host, String domain, String connectingAccount, String connectingPassword)
            throws VelroniaException;

    public List<String> listUserGroups(String username) throws VelroniaException;

    public List<LdapSearchResult> searchGroups(String host, String domain, String connectingAccount,
            String enteredPassword, List<LdapUser> users) throws VelroniaException;

    /**
     * includeDisabled selects whether disabled accounts appear in the returned names.
     */
    public List<String> listUserNames(String host, String domain, String connectingAccount,
            String connectingPassword, boolean includeDisabled) throws VelroniaException;

    public List<String> listOrganizationalUnits(String host, String domain, String connectingAccount,
            String connectingPassword) throws VelroniaException;

    public List<String[]> searchAttributes(String host, String domain, String connectingAccount,
            String connectingPassword) throws VelroniaException;

    // List all users under the provided domain
    public List<LdapUser> listUsers(String host, String domain, String connectingAccount,
            String connectingPassword) throws VelroniaException;

    public LdapUser findUser(String host, String domain, String account, String password, String searchedUid);

}
