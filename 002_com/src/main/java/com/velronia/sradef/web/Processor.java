/*
 * Declares prepare and execute with the same arguments: a JDBC Connection, the servlet request and
 * a Properties set.
 */
package com.velronia.sradef.web;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface Processor {
	
	public void prepare(Connection connection, HttpServletRequest request, Properties properties);
	public void execute(Connection connection, HttpServletRequest request, Properties properties);

}
