package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.db.MapCategoryList;
import com.velronia.sradef.web.Category;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Hands out the categories (MAPCATEGORY rows) of a site, e.g. for the site map.
 */
public class CategoryProvider {

	private static CategoryProvider instance = null;

	public static CategoryProvider getInstance() {
		if (instance == null)
			instance = new CategoryProvider();
		return instance;
	}

	private CategoryProvider() {
	}

	/**
	 * Returns the categories of the given site; an empty list if they cannot be read.
	 */
	public List<Category> getCategories(HttpServletRequest request, String siteName) {
		List<Category> categories = new ArrayList<Category>();
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			MapCategoryList list = new MapCategoryList(conn);
			if (list.loadWhere(SradefFileUtils.trimmedOrEmpty(siteName)) > 0) {
				do {
					categories.add(list.current());
				} while (list.next());
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			if (conn != null)
				ConnectionPool.getInstance().discard(conn);
		}
		return categories;
	}
}
