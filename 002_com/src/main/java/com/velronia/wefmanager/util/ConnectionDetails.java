/*
 * Holds database connection settings as package-visible strings; toString joins host, port, user,
 * password and database in that order, with decoded constant separators.
 */
package com.velronia.wefmanager.util;

import unnamed.StringDecoder;

public class ConnectionDetails {
	String user;
	String password;
	String schema;
	String database;
	String port;
	String driver;
	String host;
	String url;
	
	@Override
	public String toString() {
		return StringDecoder.decode("") + host + StringDecoder.decode("") + port + StringDecoder.decode("") + user + StringDecoder.decode("") + password + StringDecoder.decode("") + database;
	}
}
