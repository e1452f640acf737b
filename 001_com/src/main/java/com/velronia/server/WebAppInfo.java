/*
 * Describes one entry of ServerSettings.getApps; AppLauncher supplies two such entries.
 */
package com.velronia.server;

public interface WebAppInfo {
	
	public String getDisplayName();

	public String getDescription();
	
	public String getVersion();
	
	public String getPath();

	public String getUrl();
}
