/*
 * Supplies the settings an embedded server reads: port, security flag, base directory, context
 * path, timeout, one filter and URL mappings.
 */
package com.velronia.server;

import java.util.List;

import javax.servlet.Filter;

public interface ServerConfig {
	public abstract int getPort();
	public abstract boolean isSecure();
	public abstract String getBaseDir();
	public abstract String getContextPath();
	public abstract int getTimeout();
	public abstract Filter getFilter();
	public abstract List<UrlMapping> getUrlMappings();
}
