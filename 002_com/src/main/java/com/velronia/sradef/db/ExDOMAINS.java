/*
 * Loads a domain record by host name and an optional site id, and converts its DID, SITENAME,
 * HOSTNAME and CREATEDON fields to and from one delimited text line. A row that is found is copied
 * into this bean through the inherited fillFromResultSet. Unlike the configuration lookup,
 * fetchBySiteNameAndHost rethrows SQL errors after clearing valid and dirty. insert stamps a
 * creation time that is still unset before handing over to the parent insert.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ExDOMAINS extends DaoDOMAINS {

	public ExDOMAINS(Connection conn) {
		super(conn);
	}
	
	public ExDOMAINS() {
		super();
	}
	
	/**
	 * Returns false without querying when the bean is readOnly or has no connection. Otherwise it
	 * returns true when a row was found.
	 */
	public boolean fetchBySiteNameAndHost(String SID, String HOSTNAME) throws SQLException {
		if (readOnly)
			return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String query;
		boolean retVal = false;
		
		// No database connection
		if (dbConn == null) {
			return false;
		}
		
		query = unnamed.M.B("");
		// The query gets one of two endings. A null or empty SID leaves only the host name
		// parameter. isEmpty does not trim, so a blank SID such as "  " still counts as given and
		// is bound as parameter 2.
		if (SID == null || SID.isEmpty() == true) {
			query = query + unnamed.M.B("");
		} else {
			query = query + unnamed.M.B("");
		}
		
		try {
			// Prepare the statement
			stmt = dbConn.prepareStatement(query);

			// Substitute the parameter value
			if (HOSTNAME == null) {
				stmt.setNull(1, java.sql.Types.VARCHAR);
			}
			else {
				stmt.setString(1, HOSTNAME);
			}
			// The site id, when given, is a parameter of the query
			if (SID != null && !SID.isEmpty()) {
				stmt.setString(2, SID);
			}

			// Get results and fill this bean
			rs = stmt.executeQuery();
			if (rs.next()) {
				fillFromResultSet(rs);
				retVal = true;
			}
		} catch (SQLException e) {
			valid = false;
			dirty = false;
			// The exception is rethrown after the flags are reset, and the finally block still
			// closes the result set and the statement.
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) { }
		}

		valid = true;
		dirty = false;

		// Return
		return retVal;
	}
	
	public Object inflate(String rec, String delim) {
		// Four tokens are required. CREATEDON is parsed with FileUtil2.parseDateToMillis, while
		// flattenRecord writes it with Timestamp.toString, so that text is what this parser is
		// given on a round trip.
		Tokenizer tk = new Tokenizer(rec, delim);
		if (tk.countTokens() < 4)
			return unnamed.M.B("") + rec;
		
		String n = unnamed.M.B("");
		DID = (tk.getToken(0).equals(n) ? null : new Integer(tk.getToken(0)));
		SITENAME = (tk.getToken(1).equals(n) ? null : tk.getToken(1));
		HOSTNAME = (tk.getToken(2).equals(n) ? null : tk.getToken(2));
		CREATEDON = (tk.getToken(3).equals(n) ? null : new Timestamp(FileUtil2.parseDateToMillis(tk.getToken(3))));
		
		return null;
	}
	
	public String flattenRecord(String delim) {
		StringBuffer buffer = new StringBuffer();
		
		String n = unnamed.M.B("");
		buffer.append(DID==null ? n : DID.toString()).append(delim);
		buffer.append(SITENAME==null ? n : SITENAME).append(delim);
		buffer.append(HOSTNAME==null ? n : HOSTNAME).append(delim);
		buffer.append(CREATEDON==null ? n : CREATEDON.toString()).append(delim);
		
		return buffer.toString();
	}

	@Override
	public boolean insert() {
		try {
			// An existing creation time is kept; only a null one is set to the current time.
			if (CREATEDON == null) {
				CREATEDON = new Timestamp(System.currentTimeMillis());
			}
			
			return super.insert();
		}
		catch (SQLException err) {
			LoggingFW.log(40000, this, err.getMessage(), err);
		}
		return false;
	}
}
