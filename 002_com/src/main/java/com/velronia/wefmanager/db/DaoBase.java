package com.velronia.wefmanager.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of the data access objects of the file manager: runs queries on the connection it is given.
 */
public class DaoBase {

	protected Connection connection;

	public DaoBase(Connection connection) {
		this.connection = connection;
	}

	/**
	 * @return the first column of the first row of the query's result, or -1 when there is no row
	 */
	protected int queryForInt(String sql) throws SQLException {
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getInt(1) : -1;
		}
	}
}
