/*
 * Reads the categories of a site through a pooled connection. The trimmed site name is passed to
 * MapCategoryList.loadWhere, each loaded row is added to a list, and the connection is always
 * handed back through discard.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.util.SradefFileUtils;
import com.velronia.sradef.web.Category;
import com.velronia.sradef.web.CategoryLoader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Loads the categories (MAPCATEGORY rows) of a site for the CategoryProvider, e.g. for the site map.
 */
public class MapCategoryLoader implements CategoryLoader {

	/**
	 * Returns the categories of the given site; an empty list if they cannot be read.
	 */
	public List<Category> loadCategories(HttpServletRequest request, String siteName) {
		List<Category> categories = new ArrayList<Category>();
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			MapCategoryList list = new MapCategoryList(conn);
			// The do-while collects rows only when loadWhere returns more than zero, so an empty
			// result never calls current().
			if (list.loadWhere(SradefFileUtils.trimmedOrEmpty(siteName)) > 0) {
				do {
					categories.add(list.current());
				} while (list.next());
			}
		} catch (SQLException e) {
			// Rows added before the SQLException stay in the list, so a partial list can be
			// returned.
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			if (conn != null)
				ConnectionPool.getInstance().discard(conn);
		}
		return categories;
	}
}
