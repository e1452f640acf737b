package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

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
	 * Loads the administrators of the given site; a blank name loads those that belong to no site.
	 *
	 * @return the number of rows loaded
	 */
	public int load(String siteName) throws SQLException
	{
		PreparedStatement ps;
		if (siteName == null || siteName.trim().length() == 0)
		{
			ps = connection.prepareStatement("SELECT * FROM SITEADMIN WHERE SITENAME IS NULL");
		} else
		{
			ps = connection.prepareStatement("SELECT * FROM SITEADMIN WHERE SITENAME = ?");
			ps.setString(1, siteName.trim());
		}
		try
		{
			ResultSet rs = ps.executeQuery();
			rows = new Vector(100, 100);
			while (rs.next())
			{
				ExSITEADMIN temp = new ExSITEADMIN(connection);
				temp.fillFromResultSet(rs);
				rows.addElement(temp);
			}
			rs.close();
		} finally
		{
			ps.close();
		}
		position = 0;
		return rows.size();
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
