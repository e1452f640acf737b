/*
 * Contract through which a caller, such as AppLauncher's anonymous class, hands
 * EmbeddedTomcatLauncher its configuration, including the list of WebAppInfo entries.
 */
package com.velronia.server;

import java.util.List;

import javax.servlet.Filter;

/**
 * Settings for the embedded tomcat.
 */
public interface ServerSettings {

	int getPort();
	
	boolean isEnabled();
	
	String getDocBase();
	
	List<WebAppInfo> getApps();
	
	String getBaseDir();
	
	Filter getFilter();
	
	int getMaxThreads();
}
