/*
 * Hands out one shared factory that maps an LdapType to a newly built LdapConnector on every call;
 * no connector is cached or reused between calls.
 */
package com.velronia.commons.ldap;

import com.velronia.ldap.ListProvider;

public class LdapClientFactory {

    public enum LdapType { ltGeneric, ltExchange, ltZimbra, ltApacheDS, UID_FILTER }

    /**
     * Created by the first getInstance call and returned by every call after it.
     */
    private static LdapClientFactory instance = null ;

    public LdapConnector getConnector(LdapType type) {

        // A null type gets the same DefaultLdapObject as ltExchange, so callers that pass no type
        // get the Exchange-style connector.
        if( type == null || type == LdapType.ltExchange)
        {
            return new DefaultLdapObject();
        }

        if( type == LdapType.ltZimbra ) {
            return new LdapSearchClient2();
        }

        if( type == LdapType.ltApacheDS ) {
            return new ListProvider();
        }

        if( type == LdapType.UID_FILTER ) {
            return new UidLdapConfig();
        }

        if( type == LdapType.ltGeneric ) {
            return new LdapCommunication();
        }

        // Only reached by a type that none of the checks above names.
        return new DefaultLdapObject();
    }

    public static LdapClientFactory getInstance() {
        if( instance == null ) {
            instance = new LdapClientFactory();
        }
        return instance;
    }

    private LdapClientFactory() {
    }

}
