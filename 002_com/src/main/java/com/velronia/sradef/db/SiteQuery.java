package com.velronia.sradef.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class SiteQuery 
	extends SiteList
{

	public SiteQuery( java.sql.Connection conn)
	{
		super( conn);
	}

	/**
	 * Loads the sites matching the given filter and resets the
	 * position to the first one.
	 *
	 * @return the number of sites loaded
	 */
	public int loadSites( String filter)  throws SQLException
	{
	
		String lookupString = StringDecoder.decode("");
		lookupString += filter + "";
		
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery( lookupString);

			sites = new java.util.Vector(100, 100);
			
			while( rs.next())
			{
				ExSITE site = new ExSITE( connection);
				site.fillFromResultSet( rs);
				sites.addElement( site);
			}
		}
		catch (SQLException e) { throw e; }
		finally
		{
			try
			{
				if( stmt != null)
					stmt.close();
				if( rs != null)
					rs.close();
			}
			catch( SQLException e)
			{
			}
		}
		position = 0;
		return sites.size();
	}
}
