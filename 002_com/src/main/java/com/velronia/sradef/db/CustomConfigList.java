/*
 * Runs one query and keeps every row as an ExCUSTOMCONFIG record in a Vector, then exposes the
 * records through a cursor held in position. Call load or loadAll first. Until then items is null,
 * so the move methods return false, getCurrent returns null and size returns -1. The move methods
 * only shift position, and getCurrent reads the record at that index.
 */
package com.velronia.sradef.db;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class CustomConfigList {

	protected final boolean enabled = true;
	protected Connection connection;
	protected int position;
	protected Vector items;
	
	public boolean moveToNext()
	{
		if (items == null) return false;

		// Stops at the last index. With 3 items, position moves 0 to 1 to 2, and the next call
		// returns false.
		if (position < (items.size()-1)){
			position++;
			return true;
		}
		else return false;
	}
	
	public boolean moveToPrevious()
	{
		if (items == null) return false;

		if (position > 0){
			position--;
			return true;
		}
		else return false;
	}
	
	public boolean moveToFirst()
	{
		if (items == null) return false;

		position = 0;
		return true;
	}
	
	public boolean moveToLast()
	{
		if (items == null) return false;

		// On an empty list this sets position to -1.
		position = items.size()-1;
		return true;
	}
	
	public int loadAll() throws SQLException	{
		return load("");
	}

	public CustomConfigList(Connection connection) {
		this.connection = connection;
	}


	public int load(String filter) throws SQLException
	{
		Statement st = null;
		ResultSet rs = null;
		String sql = StringDecoder.decode("");
		// A filter that is not blank is appended after an extra decoded fragment. loadAll passes
		// an empty filter, so only the base query runs.
		if (filter.trim().length() > 0)
			sql = sql + StringDecoder.decode("")+filter;
		
		try
		{
			st = connection.createStatement();
			rs = st.executeQuery(sql);
			items = new Vector(100,100);
			while (rs.next())		{
				ExCUSTOMCONFIG mapping = new ExCUSTOMCONFIG(connection);
				mapping.fillFromResultSet(rs);
				items.addElement(mapping);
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
		
		// Each successful load replaces the whole list and rewinds the cursor to index 0.
		position = 0;
		return items.size();
	}

	public ExCUSTOMCONFIG getCurrent(){
		if (items == null) return null;
		return (ExCUSTOMCONFIG)items.elementAt(position);
	}
	
	public int size()
	{
 	   if (items == null) return -1;
	   return items.size();
	}

	/**
	 * Builds a new ExCUSTOMCONFIG and adds it to the loaded list only when its insert reports
	 * success; otherwise the list is left as it was.
	 */
	public boolean addConfig(String engineId, String token, String key, String value) throws SQLException
	{
		ExCUSTOMCONFIG record = null;
			record = new ExCUSTOMCONFIG(connection);

		if(record.insert(engineId, token, key, value))
		{
			items.addElement(record);
			return true;
		}
		return false;
	}

}
