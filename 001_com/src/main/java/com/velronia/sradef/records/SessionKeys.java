/*
 * Lists, for one session key, the string values a query returns, using the connection held by
 * DbTable; the query text is built from decoded fragments around the key.
 */
package com.velronia.sradef.records;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PageProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class SessionKeys extends DbTable {

	public SessionKeys(Connection connection) {
		super(connection);

	}

	public int getCount(String key) {
		return 0;
	}

	public List<String> listKeys(String key) {

		StringBuffer whereClause = new StringBuffer();
		// Despite its name, this buffer holds the whole query text, not only a where clause.
		whereClause.append(StringDecoder.decode("")).append(PageProcessor.wrapIfNotBlank(key)).append(StringDecoder.decode(""));

		try {

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(whereClause.toString());
			List<String> list = new ArrayList<String>();

			// Keeps only the first column of each row; no rows give an empty list.
			while (rs.next()) {
				list.add(rs.getString(1));
			}

			rs.close();
			stmt.close();

			return list;

		} catch (SQLException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
			// Callers must check for null here, which differs from the empty list a query with no
			// rows returns.
			return null;
		}
	}

}
