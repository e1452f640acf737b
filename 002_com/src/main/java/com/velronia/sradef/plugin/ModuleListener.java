/*
 * Callback contract for request and site events; SiteCascadeRegistry calls each registered
 * listener in the order it was added, and a SQLException thrown from beforeRequest or afterRequest
 * stops the listeners after it.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public interface ModuleListener {
	
	public void beforeRequest(String requestURI, boolean doPost, Connection conn, HttpServletRequest req) throws SQLException;

	public void afterRequest(String requestURI, boolean isPost, Connection conn, HttpServletRequest req) throws SQLException;

	/**
	 * SiteCascadeRegistry.notifySiteOperation fills these parameters by position, from its flag
	 * and option1 to option4 arguments.
	 */
	public void siteOperation(Connection conn, HttpServletRequest req, ExSITE site, ExSITE newSite, String op, String complete, String newSiteName, String oldSiteName, String newDir);

}
