/*
 * Declares two database setup steps, schema initialisation and migration, each given a JDBC
 * connection, the current servlet request and database settings.
 */
package com.velronia.sradef.web2;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Database setup operations.
 */
public interface DatabaseSetup {
	
	void initSchema(Connection c, HttpServletRequest request, Properties dbCfg);
	
	void migrate(Connection c, HttpServletRequest request, Properties dbCfg);

}
