package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The administrators (SITEADMIN rows) of one site, or those found by a filter, as ExSITEADMIN rows.
 */
public class SiteAdminList2 extends SiteAdminList
{
	public SiteAdminList2(Connection conn)
	{
		super(conn);
	}

	/**
	 * Loads the administrators that match the given site filter.
	 *
	 * @return the number of rows loaded
	 */
	public int load(String siteFilter) throws SQLException
	{
		return loadWhere(siteFilter);
	}

	/**
	 * Loads the administrators that match the given where clause.
	 *
	 * @return the number of rows loaded
	 */
	public int fetch(String whereClause) throws SQLException
	{
		return loadWhere(whereClause);
	}

	/**
	 * Moves to the first loaded administrator.
	 *
	 * @return the number of rows loaded, or -1 if nothing was loaded
	 */
	public int fetch()
	{
		first();
		return count();
	}

	public ExSITEADMIN getFirst()
	{
		return rows == null || rows.isEmpty() ? null : (ExSITEADMIN) rows.firstElement();
	}

	public ExSITEADMIN getCurrent()
	{
		return current();
	}

	public int size()
	{
		return count();
	}
}
