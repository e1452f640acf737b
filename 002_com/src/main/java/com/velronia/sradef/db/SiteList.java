/*
 * Loads ExSITE records from a query into a typed Vector and navigates them with a position cursor.
 * load must run before addSite or the cursor methods are useful. Until then sites is null, size
 * returns -1, getCurrent returns null and the move methods return false.
 */
package com.velronia.sradef.db;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class SiteList
{
	protected final boolean enabled = true;
	protected Connection connection;
	protected int position;
	protected Vector<ExSITE> sites;

	public SiteList(Connection connection) {
			this.connection = connection;
	}

	/**
	 * Creates an ExSITE, calls its insert with the given fields, and on success appends it to the
	 * loaded sites so the cursor can reach it.
	 */
	public boolean addSite(String siteId, String name, Timestamp entryDate, 
			String url, Timestamp lastCrawled, String username, String password, String login) throws SQLException
	{
		ExSITE site = new ExSITE(connection);
		
		if(site.insert(siteId, name, entryDate, url, lastCrawled, username, password, login))
		{
			sites.addElement(site);
			return true;
		}
		else
			return false;
	}

	public ExSITE getCurrent()
	{
		if (sites == null) return null;
		// The Vector is typed as ExSITE, so no cast is needed here, unlike the untyped lists.
		return sites.elementAt(position);
	}
	
	public int loadAll() throws SQLException {
		return load("");
	}
	
	public int load(String filter) throws SQLException
	{
		Statement st = null;
		ResultSet rs = null;
		String sql = StringDecoder.decode("");
		// loadAll reaches this with an empty filter and runs the base query alone. Any other
		// non-blank filter is joined after a decoded fragment.
		if (filter.trim().length() > 0)
			sql = sql + StringDecoder.decode("")+filter;
		
		try
		{
			st = connection.createStatement();
			rs = st.executeQuery(sql);
			// Each load discards the previous list and builds a new one from the result rows.
			sites = new Vector<ExSITE>(100,100);
			while (rs.next())		{
				ExSITE site = new ExSITE(connection);
				site.fillFromResultSet(rs);
				sites.addElement(site);
			}
		}
		catch (SQLException e)	{
			throw e;
		}
		finally
		{
			try {
				if (st != null) st.close();
				if (rs != null) rs.close();
			}
			catch (SQLException ignore){}
		}
		
		// Rewinds to the first site after loading and returns how many rows were read.
		position = 0;
		return sites.size();
	}
   
	public int size()
	{
 	   // -1 means nothing has been loaded yet, while 0 means a load returned no rows.
 	   if (sites == null) return -1;
	   return sites.size();
	}

	public boolean moveToNext()
	{
		if (sites == null) return false;

		if (position < (sites.size()-1)){
			position++;
			return true;
		}
		else return false;
	}
	
	public boolean moveToPrevious()
	{
		if (sites == null) return false;

		if (position > 0){
			position--;
			return true;
		}
		else return false;
	}
	
	public boolean moveToFirst()
	{
		if (sites == null) return false;

		position = 0;
		return true;
	}
	
	public boolean moveToLast()
	{
		if (sites == null) return false;

		// An empty list leaves position at -1 here.
		position = sites.size()-1;
		return true;
	}

}
