/*
 * Extends RequestContext with path, host, query and suffix fields, and builds URL-like strings
 * from fixed pieces, the inherited root, and the value from ServerConfig's getAdminEmail. Path,
 * host and query are only stored; none of the builders reads them. The suffix starts as an empty
 * string rather than null.
 */
package com.velronia.sradef.model;

import com.velronia.sradef.config.ServerConfig;

public class UrlBuilder extends RequestContext {
	
	protected String path;
	protected String host;
	protected String query;
	protected String suffix = "";
	
	public String buildPageUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(unnamed.D.k("") + ServerConfig.getInstance().getAdminEmail() + unnamed.D.k(""));
		// The root is appended twice, each time followed by a fixed piece; buildHostUrl takes the
		// same steps.
		sb.append(root + unnamed.D.k(""));
		sb.append(root + unnamed.D.k(""));
		return sb.toString();
	}

	public String getHost() {
		return host;
	}
	
	public String buildBaseUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(unnamed.D.k("") + ServerConfig.getInstance().getAdminEmail() + unnamed.D.k(""));
		// Uses the root only once, so this result is shorter than the page and host strings.
		sb.append(root + unnamed.D.k(""));
		return sb.toString();
	}
	
	public String buildHostUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(unnamed.D.k("") + ServerConfig.getInstance().getAdminEmail() + unnamed.D.k(""));
		sb.append(root + unnamed.D.k(""));
		sb.append(root + unnamed.D.k(""));
		return sb.toString();		
	}
	
	/**
	 * The only builder that does not consult ServerConfig. It uses the root, then the suffix, then
	 * the root again, and a suffix that was never set adds nothing.
	 */
	public String buildRelativeUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(unnamed.D.k("") + root + unnamed.D.k(""));
		sb.append(this.suffix + unnamed.D.k(""));
		sb.append(root + unnamed.D.k(""));
		return sb.toString();
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String buildQueryUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(unnamed.D.k("") + ServerConfig.getInstance().getAdminEmail() + unnamed.D.k(""));
		sb.append(root + unnamed.D.k(""));
		// Ends with a fixed piece and does not append the stored query.
		sb.append(unnamed.D.k(""));
		return sb.toString();		
	}

	public String getPath() {
		return path;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public String getQuery() {
		return query;
	}
}
