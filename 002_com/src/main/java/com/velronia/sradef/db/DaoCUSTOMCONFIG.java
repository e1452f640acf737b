/*
 * Copies one table row between fields inherited from VOCUSTOMCONFIG and a database through JDBC:
 * an integer key CID and four string columns. Pass a Connection to the constructor to allow
 * database work; with the no-arg constructor every database method returns false. insert writes
 * the four strings and then reads back the new key inside the same transaction. fetchByPk loads a
 * row through fillFromResultSet, post rewrites the row found by org_CID, and delete removes the
 * row by CID. The valid and dirty flags track whether the fields match a stored row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoCUSTOMCONFIG extends VOCUSTOMCONFIG {

	/**
	 * Set by the no-arg constructor. While true, delete, insert, fetchByPk and post return false
	 * at once.
	 */
	protected boolean readOnly;
	protected boolean valid;
	/**
	 * Each SQL text is built on first use and cached here, so null means not built yet.
	 */
	protected String insertSQLString = null;
	protected String deleteSQLString;
	protected String selectSQLString = null;
	protected String updateSQLString;
	protected Connection dbConn = null;

	/* ======================== METHODS ==========================*/

	public boolean delete() throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement stmt = null;
		if (dbConn == null)
			return false;
		if (deleteSQLString == null) deleteSQLString = getDeleteString();

		try {
			stmt = dbConn.prepareStatement(deleteSQLString);
			// A null CID is bound as SQL NULL instead of calling intValue on null.
			if (CID == null) {
				stmt.setNull(1, Types.INTEGER);
			} else {
				stmt.setInt(1, CID.intValue());
			}
			stmt.executeUpdate();
			// Closing here and setting stmt to null keeps the finally block from closing it twice.
			stmt.close();
			stmt = null;
			// Only valid is cleared, so isValid reports false while CID and the other fields keep
			// their values.
			valid = false;
		} catch (SQLException e) {
			throw e;
		} finally {
			// Errors from close are swallowed so they cannot replace an exception already being
			// thrown.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
		return true;
	}

	/**
	 * Each getter joins StringDecoder fragments. The placeholders must match the indices that
	 * callers bind: delete binds 1, insert binds 1 to 4, post binds 1 to 5.
	 */
	protected String getDeleteString() {
		StringBuffer s = new StringBuffer(512);

		s.append(StringDecoder.decode("")); 
		s.append(StringDecoder.decode("")); 
		return s.toString();
	}

	protected String getInsertString() {
		StringBuffer s = new StringBuffer(512);

		s.append(StringDecoder.decode("")); 
		s.append(StringDecoder.decode("")); 
		s.append(StringDecoder.decode("")); 
		return s.toString();
	}

	protected String getSelectString() {
		StringBuffer s = new StringBuffer(512);

		s.append(StringDecoder.decode("")); 
		s.append(StringDecoder.decode("")); 
		s.append(StringDecoder.decode("")); 
		return s.toString();
	}

	protected String getUpdateString() {
		StringBuffer s = new StringBuffer(512);

		s.append(StringDecoder.decode("")); 
		s.append(StringDecoder.decode("")); 
		s.append(StringDecoder.decode("")); 
		return s.toString();
	}

	public boolean insert() throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement stmt = null;
		if (dbConn == null)
			return false;
		try {
			// With autocommit off, the insert and the key read-back commit or roll back together.
			// The catch rolls back and restores autocommit before rethrowing.
			dbConn.setAutoCommit(false);
			if (insertSQLString == null) insertSQLString = getInsertString();
			stmt = dbConn.prepareStatement(insertSQLString);
			if (APPNAME == null) {
				stmt.setNull(1, Types.VARCHAR);
			} else {
				stmt.setString(1, APPNAME);
			}
			if (SITENAME == null) {
				stmt.setNull(2, Types.VARCHAR);
			} else {
				stmt.setString(2, SITENAME);
			}
			if (PNAME == null) {
				stmt.setNull(3, Types.VARCHAR);
			} else {
				stmt.setString(3, PNAME);
			}
			if (PVALUE == null) {
				stmt.setNull(4, Types.VARCHAR);
			} else {
				stmt.setString(4, PVALUE);
			}
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
			valid = true;
			dirty = false;
			// read back the key assigned to the new row
			String _sql = StringDecoder.decode("");
			Statement _stmt = dbConn.createStatement();
			ResultSet _rs = _stmt.executeQuery(_sql);
			if (_rs.next()) {
				CID = new Integer(_rs.getInt(1));
			}
			_rs.close();
			_stmt.close();
			// org_CID keeps the stored key, which post binds to locate the row.
			org_CID = CID;
			dbConn.commit();
			dbConn.setAutoCommit(true);
		} catch (SQLException e) {
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw e;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
		return true;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	public void fillFromResultSet(ResultSet rs) throws SQLException {
		// Columns are read by name. getInt returns 0 for SQL NULL, so CID is never null after
		// this.
		CID = new Integer(rs.getInt(StringDecoder.decode(""))); 
		org_CID = CID;
		APPNAME = rs.getString(StringDecoder.decode(""));
		SITENAME = rs.getString(StringDecoder.decode(""));
		PNAME = rs.getString(StringDecoder.decode(""));
		PVALUE = rs.getString(StringDecoder.decode(""));
	}

	/**
	 * Returns true only when a row matched. When nothing matched, the fields are unchanged but
	 * valid is still set to true.
	 */
	public boolean fetchByPk(Integer pKey) throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ok = false;

		if (dbConn == null)
			return false;
		if (selectSQLString == null) selectSQLString = getSelectString();
		try {
			stmt = dbConn.prepareStatement(selectSQLString);
			if (pKey == null) {
				stmt.setNull(1, Types.INTEGER);
			} else {
				stmt.setInt(1, pKey.intValue());
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				fillFromResultSet(rs);
				ok = true;
			}
		} catch (SQLException e) {
			// On failure both flags are cleared before the exception is rethrown.
			valid = false;
			dirty = false;

			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}

		valid = true;
		dirty = false;
		return ok;
	}

	/**
	 * Overwrites the four string fields and then delegates. CID comes from the read-back in
	 * insert.
	 */
	public boolean insert(String _APPNAME, String _SITENAME, String _PNAME, String _PVALUE) throws SQLException {
		APPNAME = _APPNAME;
		SITENAME = _SITENAME;
		PNAME = _PNAME;
		PVALUE = _PVALUE;
		return insert();
	}

	public boolean isValid() {
		return valid;
	}

	public DaoCUSTOMCONFIG() {
		super();
		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * A null dbc leaves readOnly false, but every database method then returns false at its dbConn
	 * check.
	 */
	public DaoCUSTOMCONFIG(Connection dbc) {
		super();
		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		dbConn = dbc;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	 * Writes all four strings without checking dirty. Index 5 holds the key from org_CID, so a row
	 * keyed 7 stays targeted even if CID was changed to 9.
	 */
	public boolean post() throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement stmt = null;

		if (dbConn == null)
			return false;

		if (updateSQLString == null) updateSQLString = getUpdateString();

		try {
			stmt = dbConn.prepareStatement(updateSQLString);
			if (APPNAME == null) {
				stmt.setNull(1, Types.VARCHAR);
			} else {
				stmt.setString(1, APPNAME);
			}
			if (SITENAME == null) {
				stmt.setNull(2, Types.VARCHAR);
			} else {
				stmt.setString(2, SITENAME);
			}
			if (PNAME == null) {
				stmt.setNull(3, Types.VARCHAR);
			} else {
				stmt.setString(3, PNAME);
			}
			if (PVALUE == null) {
				stmt.setNull(4, Types.VARCHAR);
			} else {
				stmt.setString(4, PVALUE);
			}
			if (CID == null) {
				stmt.setNull(5, Types.INTEGER);
			} else {
				stmt.setInt(5, org_CID.intValue());
			}

			stmt.executeUpdate();
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
		// Only after a successful update does the current CID become the stored key for the next
		// post.
		org_CID = CID;

		valid = true;
		dirty = false;
		return true;
	}
}
