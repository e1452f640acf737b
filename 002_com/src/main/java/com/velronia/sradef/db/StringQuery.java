/*
 * Extends MappingList with two query helpers. countRows passes its text to load as a filter and
 * returns the number of ExMAPPING rows loaded. queryColumn places the trimmed SQL between decoded
 * fragments and collects the first column of every row as strings.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.SradefFileUtils;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class StringQuery extends MappingList
{
	public int countRows(String queryText) throws SQLException
	{
		return load(queryText);
	}
	
	public StringQuery(Connection connection) {
		super(connection);
	}

	public List<String> queryColumn(final String sql)
	{
		// trimmedOrEmpty means a null or padded argument still yields usable text between the
		// fragments.
		String sql2 = StringDecoder.decode("") + SradefFileUtils.trimmedOrEmpty(sql) + StringDecoder.decode("");
		
		try
		{
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery(sql2);
			List<String> items = new ArrayList<String>();
			while (rs.next())		{
				String val = rs.getString(1);
				items.add(val);
			}
			rs.close();
			st.close();
			return items;
		}
		catch (SQLException e)	{
			// On SQLException the message is logged, and the method then returns null instead of a
			// list, so callers must check for null.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return null;

	}
}
