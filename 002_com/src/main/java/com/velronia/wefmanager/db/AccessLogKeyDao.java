package com.velronia.wefmanager.db;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class AccessLogKeyDao extends DaoBase {

	/**
	 * Builds a query from the org ID and, when given, the lower-cased
	 * file name and file path, and runs it.
	 * @param orgID Org ID
	 * @param fn File name
	 * @param fp File path
	 * @return Result of the query
	 * @throws SQLException
	 */
	public int findByKey (int orgID, String fn, String fp) throws  SQLException {
		String key = StringDecoder.decode("")+orgID;

		if (fn != null) 
			key = key + StringDecoder.decode("")+quoteLiteral(fn.toLowerCase())+"";

		if (fp != null) 
			key = key + StringDecoder.decode("")+quoteLiteral(fp.toLowerCase())+"";
		
		return queryForInt(key + StringDecoder.decode(""));
	}

	/**
	 * Doubles single quotes so the value stays inside its SQL string literal.
	 * @param s string
	 * @return string with single quotes doubled
	 */
	private static String quoteLiteral (String s) {
		return s.replace("'", "''");
	}

	/**
	 * Replaces asterisk with % sign.
	 * @param s string
	 * @return string with % signs replaced if asterisks are found.
	 */
	protected String toLikePattern (String s) {
		if (s.indexOf('*') == -1)
			return StringDecoder.decode("")+s;
		return StringDecoder.decode("")+s.replace('*', '%');
	}

	public AccessLogKeyDao (Connection connection) {
		super(connection);
	}
}
