package com.velronia.ldap;

import com.velronia.wefmanager.actions.ProviderType;

public class ProviderFactory {

    private static ProviderFactory instance = null ;

    public Connector2 getProvider(ProviderType type) {

        if( type == null || type == ProviderType.DEFAULT)
        {
            return new DefaultProvider();
        }

        if( type == ProviderType.DIRECTORY ) {
            return new LdapDirectory();
        }

        if( type == ProviderType.LIST ) {
            return new ListProvider();
        }

        if( type == ProviderType.UID_FILTER ) {
            return new UidFilter();
        }

        if( type == ProviderType.LDAP2 ) {
            return new LdapDirectory2();
        }

        return new DefaultProvider();
    }

    public static ProviderFactory getInstance() {
        if( instance == null ) {
            instance = new ProviderFactory();
        }
        return instance;
    }

    private ProviderFactory() {
    }

}
