/*
 * Runs one SQL query on the connection given at construction and returns the first row's columns
 * as strings, or null when no row comes back.
 */
package com.velronia.db.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SimpleQuery - reads the first row of a query as strings.
 */
public class SimpleQuery extends StubQuery {
	public SimpleQuery (Connection c)
		{
		connection = c;
		}

	public String[] queryRow(String query) throws SQLException 
		{String[] retVal = null;
		Statement stmt = null;
		ResultSet rs = null;

		try { 
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);
			if(rs.next()) { 
				int cc = rs.getMetaData().getColumnCount();
				retVal = new String[cc];
				// JDBC columns start at 1, so slot i reads column i+1: three columns fill
				// retVal[0..2] from columns 1 to 3.
				for(int i=0;i<cc;i++) 
					retVal[i] = rs.getString(i+1);
				}
		} catch(SQLException e) { 
			throw e;
			} 
		finally {
			try { 
				if(stmt != null) stmt.close();
				if(rs != null) rs.close();
				} 
			catch(SQLException e) { } 
			}

		return retVal;
		} 
}
