/*
 * Creates a folder under htdocs/webapps/ROOT for every site in the database when that folder is
 * missing. One pooled connection is borrowed for the run and discarded in finally.
 */
package com.velronia.sradef.host;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.db.SiteList;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Host based mode: each site of the database is served from its own folder of the web root,
 * chosen by the host name of the request. Makes sure that those folders stand.
 */
public class HostManager {

	public static void start() {
		Connection connection = null;
		try {
			connection = ConnectionPool.getInstance().getConnection();
			SiteList sites = new SiteList(connection);
			// loadAll returns the number of sites. When it is positive the loop starts at the
			// current site and moves on while moveToNext returns true.
			if (sites.loadAll() > 0) {
				do {
					File siteFolder = new File("htdocs/webapps/ROOT" + SiteManager.getInstance().getSiteDir(sites.getCurrent().getDIRNAME()));
					// mkdirs also creates missing parent folders, and its result is not checked.
					if (!siteFolder.exists())
						siteFolder.mkdirs();
				} while (sites.moveToNext());
			}
		} catch (SQLException e) {
			// An SQL failure is logged and ends the loop, and folders created before it remain.
			LoggingFW.log(40000, HostManager.class, e.getMessage(), e);
		} finally {
			if (connection != null)
				ConnectionPool.getInstance().discard(connection);
		}
	}
}
