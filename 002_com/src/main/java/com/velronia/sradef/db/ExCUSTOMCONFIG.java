/*
 * Converts a custom configuration record to and from one delimited text line, and loads one record
 * from the database by application name, parameter name and an optional site name. flattenRecord
 * writes CID, APPNAME, SITENAME, PNAME and PVALUE in that order, and inflate reads them back by
 * the same positions. The string held in n takes the place of null in both directions. fetchByPk
 * binds its arguments, fills this bean from the first row through the inherited fillFromResultSet,
 * and then resets the valid and dirty flags.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.SradefFileUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExCUSTOMCONFIG extends DaoCUSTOMCONFIG {

	public ExCUSTOMCONFIG(Connection conn) {
		super(conn);
	}
	
	public ExCUSTOMCONFIG() {
		super();
	}
	
	/**
	 * Every field, the last one included, is followed by delim, so with delim "|" and all fields
	 * set the result looks like "7|app|site|p|v|".
	 */
	public String flattenRecord(String delim) {
		StringBuffer buffer = new StringBuffer();
		
		String n = unnamed.M.B("");
		buffer.append(CID==null ? n : CID.toString()).append(delim);
		buffer.append(APPNAME==null ? n : APPNAME).append(delim);
		buffer.append(SITENAME==null ? n : SITENAME).append(delim);
		buffer.append(PNAME==null ? n : PNAME).append(delim);
		buffer.append(PVALUE==null ? n : PVALUE.toString()).append(delim);
		
		return buffer.toString();
	}

	/**
	 * Returns null on success. With fewer than five tokens it returns a string ending in the raw
	 * record and leaves every field unchanged. A first token that is not numeric makes new Integer
	 * throw NumberFormatException.
	 */
	public String inflate(String rec, String delim) {
		Tokenizer tk = new Tokenizer(rec, delim, true);
		if (tk.countTokens() < 5)
			return unnamed.M.B("") + rec;
		
		String n = unnamed.M.B("");
		CID = (tk.getToken(0).equals(n) ? null : new Integer(tk.getToken(0)));
		APPNAME = (tk.getToken(1).equals(n) ? null : tk.getToken(1));
		SITENAME = (tk.getToken(2).equals(n) ? null : tk.getToken(2));
		PNAME = (tk.getToken(3).equals(n) ? null : tk.getToken(3));
		PVALUE = (tk.getToken(4).equals(n) ? null : tk.getToken(4));
		
		return null;
	}
	
	public boolean fetchByPk(String APPNAME, String SITENAME, String PNAME) {
		// In readOnly mode the method returns false before building a query, so the flags are not
		// touched either.
		if (readOnly)
			return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String query;
		boolean retVal = false;
		
		// The site name, when given, is a parameter of the query
		boolean bySite = SITENAME != null && SITENAME.trim().length() > 0;
		// The query text depends on bySite, and a third parameter is bound below only when bySite
		// is true.
		query = unnamed.M.B("") + (bySite ? unnamed.M.B("") : SradefFileUtils.trimmedOrEmpty(SITENAME));
		
		// No database connection
		if (dbConn == null) {
			return false;
		}
		
		try {
			// Prepare the statement
			stmt = dbConn.prepareStatement(query);

			// Substitute the parameter value
			if (APPNAME == null) {
				// A null name is bound as SQL NULL of type VARCHAR instead of being skipped, so
				// the parameter positions stay fixed.
				stmt.setNull(1, java.sql.Types.VARCHAR);
			} else
				stmt.setString(1, APPNAME);
			if (PNAME == null) {
				stmt.setNull(2, java.sql.Types.VARCHAR);
			} else
				stmt.setString(2, PNAME);
			if (bySite)
				stmt.setString(3, SITENAME);

			// Get results and fill this bean
			rs = stmt.executeQuery();
			// Only the first row is read, even if the query matches more than one.
			if (rs.next()) {
				fillFromResultSet(rs);
				retVal = true;
			}
		} catch (SQLException e) {
			// SQL errors are logged here and not thrown, so the caller sees only a false result.
			valid = false;
			dirty = false;
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			// Errors while closing are swallowed, so they cannot hide the result already computed.
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException e) {
			}
		}

		// The record is marked valid even when the lookup failed
		valid = true;
		dirty = false;

		// Return
		return retVal;
	}
}
