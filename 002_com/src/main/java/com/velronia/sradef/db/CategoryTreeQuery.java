package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The category tree of a site: MAPCATEGORY rows (page, category, description and tree path) read through
 * MapCategoryList, one row at a time.
 */
public class CategoryTreeQuery extends MapCategoryList
{
	public CategoryTreeQuery(Connection conn)
	{
		super(conn);
	}

	/**
	 * Loads the rows that match the given where clause.
	 *
	 * @return the number of rows loaded
	 */
	public int query(String whereClause) throws SQLException
	{
		return loadWhere(whereClause);
	}

	/** Loads the rows that match the given where clause. */
	public int load(String whereClause) throws SQLException
	{
		return loadWhere(whereClause);
	}

	/** The row at the current position */
	public ExMAPCATEGORY getRow()
	{
		return current();
	}
}
