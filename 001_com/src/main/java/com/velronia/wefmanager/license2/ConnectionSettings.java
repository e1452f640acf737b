/*
 * Holds a connection's user, password, host, port and path as plain mutable strings, and joins
 * host and port into one address.
 */
package com.velronia.wefmanager.license2;

import unnamed.StringDecoder;

public class ConnectionSettings {

	String user;
	String password;
	String host;
	String port;
	String path;

	public ConnectionSettings() {
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPath() {
		return path;
	}

	public String getPassword() {
		return password;
	}

	public String getPort() {
		return port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Concatenates host, the decoded string and port; a field that was never set shows up as the
	 * word null, because string concatenation prints null that way.
	 */
	public String getAddress(){
		return host + StringDecoder.decode("") + port;
	}
}
