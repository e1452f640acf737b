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

	/** The rows of the last query, standing on the current one. */
	protected ResultSet rows;

	/**
	 * Runs the query and keeps its rows, standing on the first.
	 * @return the number of rows
	 */
	protected int queryForInt(String sql) throws SQLException {
		Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		rows = st.executeQuery(sql);
		int count = rows.last() ? rows.getRow() : 0;
		rows.first();
		return count;
	}

	/** Moves to the next row of the last query. */
	public boolean advance() throws SQLException {
		return rows.next();
	}
}
