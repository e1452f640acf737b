package com.velronia.commons.ldap;

/**
 * Gives the directory connector for each kind of directory server
 */
public class LdapClientFactory {

	public enum LdapType {
		ltGeneric, ltExchange, ltZimbra, ltApacheDS
	}

	private static LdapClientFactory instance = null;

	public LdapConnector createConnector(LdapType type) {
		if (type == LdapType.ltExchange) {
			return new LdapSearchClient2();
		}
		if (type == LdapType.ltZimbra) {
			return new UidLdapConfig();
		}
		if (type == LdapType.ltApacheDS) {
			return new LdapCommunication();
		}
		return new DefaultLdapObject();
	}

	public LdapConnector createClient(LdapType type) {
		return createConnector(type);
	}

	public LdapConnector getConnector(LdapType type) {
		return createConnector(type);
	}

	public LdapConnector create(LdapType type) {
		return createConnector(type);
	}

	public static LdapClientFactory getInstance() {
		if (instance == null) {
			instance = new LdapClientFactory();
		}
		return instance;
	}

	private LdapClientFactory() {
	}
}
