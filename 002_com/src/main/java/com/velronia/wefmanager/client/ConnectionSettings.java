package com.velronia.wefmanager.client;

public class ConnectionSettings {

	private String serverUrl;
	private String userId;
	private String password;
	private int		port;
	private String proxyHost;
	private String proxyUser;
	private String proxyPassword;
	private boolean rememberCredentials;
	private boolean useProxy;

	/**
	 * @return Returns the port.
	 */
	public int getPort() {
		return port;
	}
	/**
	 * @param port The port to set.
	 */
	public void setPort(int port) {
		this.port = port;
	}
	/**
	 * @return Returns the proxyHost.
	 */
	public String getProxyHost() {
		return proxyHost;
	}
	/**
	 * @param proxyHost The proxyHost to set.
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	/**
	 * @return Returns the proxyPassword.
	 */
	public String getProxyPassword() {
		return proxyPassword;
	}
	/**
	 * @param proxyPassword The proxyPassword to set.
	 */
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	/**
	 * @return Returns the proxyUser.
	 */
	public String getProxyUser() {
		return proxyUser;
	}
	/**
	 * @param proxyUser The proxyUser to set.
	 */
	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}
	/**
	 * @return Returns the serverUrl.
	 */
	public String getServerUrl() {
		return serverUrl;
	}
	/**
	 * @param serverUrl The serverUrl to set.
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	/**
	 * @return Returns the useProxy.
	 */
	public boolean isUseProxy() {
		return useProxy;
	}
	/**
	 * @param useProxy The useProxy to set.
	 */
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}
	/**
	 * @return Returns the userId.
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @param userId The userId to set.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	public boolean isRememberCredentials() {
		return rememberCredentials;
	}
	public void setRememberCredentials(boolean rememberCredentials) {
		this.rememberCredentials = rememberCredentials;
	}
	
}
