package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * <p>
 * The DAO object for the table <b>DOMAINS</b>.
 */
public class DaoDOMAINS extends VODOMAINS {

	/**
	 * Database connection object. This is provided by the caller to the class through the constructor.
	 */
	protected Connection dbConn = null;

	/**
	 * If the valid flag is true, it indicates that the field values in the VO match a record in the database.
	 */
	protected boolean valid;

	/**
	 * SQL Commands
	 */
	protected String selectSQLString = null, insertSQLString = null, updateSQLString = null, deleteSQLString = null;

	/**
	 * Read Only flag
	 */
	protected boolean readOnly;

	/**
	 * Constructor
	 * 
	 * @param conn a connection object to be used for all access to the underlying database
	 */
	public DaoDOMAINS(final Connection conn) {
		deleteSQLString = null;
		dbConn = conn;
		readOnly = false;
		dirty = valid = false;

	}

	/**
	 * Constructor
	 */
	public DaoDOMAINS() {
		deleteSQLString = null;
		dbConn = null;
		readOnly = true;
		dirty = valid = false;
	}

	/**
	 * Fills the instance variables with data returned by the result set <i>rs</i>. The data is assumed to be positioned
	 * on a valid entry in the result set.
	 * 
	 * @param rs the result set with which to fill the values.
	 */
	public void fillFromResultSet(final ResultSet rs) throws SQLException {
		DID = new Integer(rs.getInt(unnamed.M.B("")));
		org_DID = DID;
		SITENAME = rs.getString(unnamed.M.B(""));
		HOSTNAME = rs.getString(unnamed.M.B(""));
		CREATEDON = rs.getTimestamp(unnamed.M.B(""));
	}

	/**
	 * This method delete the DOMAINS record that has the primary key equal to <b>DID</b>.
	 * 
	 * @return <i>true</i> if the record got deleted successfully, <i>false</i> otherwise.
	 */
	public boolean delete() throws SQLException {
		PreparedStatement pstmt = null;
		if (readOnly) {
			return false;
		}
		if (dbConn == null) {
			return false;
		}
		if (deleteSQLString == null) {
			deleteSQLString = getDeleteString();
		}
		try {
			pstmt = dbConn.prepareStatement(deleteSQLString);
			if (DID == null) {
				pstmt.setNull(1, Types.INTEGER);
			} else {
				pstmt.setInt(1, DID.intValue());
			}
			pstmt.executeUpdate();

		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (final SQLException ex) {
			}
		}
		valid = false;
		return true;
	}

	/**
	 * Builds the SQL DELETE command.
	 * 
	 * @return a String with the DELETE command
	 */
	protected String getDeleteString() {
		final StringBuffer sqlString = new StringBuffer(512);
		sqlString.append(unnamed.M.B(""));
		sqlString.append(unnamed.M.B(""));
		return sqlString.toString();
	}

	/**
	 * Sets the field values and inserts the record in the database.
	 * 
	 * @return true if the record was successfully inserted, false otherwise.
	 */
	public boolean insert(final String f1, final String f2, final Timestamp f3) throws SQLException {
		SITENAME = f1;
		HOSTNAME = f2;
		CREATEDON = f3;
		return insert();
	}

	/**
	 * Checks if any of the field values have been modified since the last commit.
	 */
	@Override
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Inserts the current record in the database.
	 * 
	 * @return true if the record was successfully inserted, false otherwise.
	 */
	public boolean insert() throws SQLException {
		PreparedStatement pstmt = null;
		if (readOnly) {
			return false;
		}
		if (dbConn == null) {
			return false;
		}
		try {
			dbConn.setAutoCommit(false);
			if (insertSQLString == null) {
				insertSQLString = getInsertString();
			}
			pstmt = dbConn.prepareStatement(insertSQLString);
			if (SITENAME == null) {
				pstmt.setNull(1, Types.VARCHAR);
			} else {
				pstmt.setString(1, SITENAME);
			}
			if (HOSTNAME == null) {
				pstmt.setNull(2, Types.VARCHAR);
			} else {
				pstmt.setString(2, HOSTNAME);
			}
			if (CREATEDON == null) {
				pstmt.setNull(3, Types.TIMESTAMP);
			} else {
				pstmt.setTimestamp(3, CREATEDON);
			}
			pstmt.executeUpdate();

			valid = true;
			dirty = false;

			// read back the generated key of the new record
			Statement stmt;
			final String sql = unnamed.M.B("");
			stmt = dbConn.createStatement();
			final ResultSet results = stmt.executeQuery(sql);
			if (results.next()) {
				DID = new Integer(results.getInt(1));
			}
			results.close();
			stmt.close();
			org_DID = DID;

			dbConn.commit();
		} catch (final SQLException ex) {
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw ex;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (final SQLException ex) {
			}
		}
		dbConn.setAutoCommit(true);
		return true;
	}

	/**
	 * Builds the SQL INSERT statement.
	 * 
	 * @return a String with the INSERT command
	 */
	protected String getInsertString() {
		final StringBuffer sqlString = new StringBuffer(512);
		sqlString.append(unnamed.M.B(""));
		sqlString.append(unnamed.M.B(""));
		sqlString.append(unnamed.M.B(""));
		return sqlString.toString();
	}

	/**
	 * Post all the field values to the database.
	 * 
	 * @return <i>true</i> if the values were posted successfully, <i>false</i> otherwise.
	 */
	public boolean post() throws SQLException {
		PreparedStatement pstmt = null;
		if (readOnly) {
			return false;
		}
		if (dbConn == null) {
			return false;
		}
		if (updateSQLString == null) {
			updateSQLString = getUpdateString();
		}

		try {
			pstmt = dbConn.prepareStatement(updateSQLString);
			if (SITENAME == null) {
				pstmt.setNull(1, Types.VARCHAR);
			} else {
				pstmt.setString(1, SITENAME);
			}
			if (HOSTNAME == null) {
				pstmt.setNull(2, Types.VARCHAR);
			} else {
				pstmt.setString(2, HOSTNAME);
			}
			if (CREATEDON == null) {
				pstmt.setNull(3, Types.TIMESTAMP);
			} else {
				pstmt.setTimestamp(3, CREATEDON);
			}
			if (DID == null) {
				pstmt.setNull(4, Types.INTEGER);
			} else {
				pstmt.setInt(4, org_DID.intValue());
			}
			pstmt.executeUpdate();

		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (final SQLException ex) {
			}
		}
		org_DID = DID;
		valid = true;
		dirty = false;
		return true;
	}

	/**
	 * Builds the SQL UPDATE command.
	 * 
	 * @return a String with the UPDATE command
	 */
	protected String getUpdateString() {
		final StringBuffer sqlString = new StringBuffer(512);
		sqlString.append(unnamed.M.B(""));
		sqlString.append(unnamed.M.B(""));
		sqlString.append(unnamed.M.B(""));
		return sqlString.toString();
	}

	/**
	 * Loads the DOMAINS record that has the primary key equal to <i>pk</i>.
	 * 
	 * @param pk the value of the primary key
	 * @return <i>true</i> if the record was retrieved successfully, <i>false</i> otherwise.
	 */
	public boolean fetchByPk(final Integer pk) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		if (readOnly) {
			return false;
		}
		if (dbConn == null) {
			return false;
		}
		if (selectSQLString == null) {
			selectSQLString = getSelectString();
		}
		boolean recordFound = false;
		try {
			pstmt = dbConn.prepareStatement(selectSQLString);
			if (pk == null) {
				pstmt.setNull(1, Types.INTEGER);
			} else {
				pstmt.setInt(1, pk.intValue());
			}
			rs = pstmt.executeQuery();
			if (rs.next()) {
				fillFromResultSet(rs);
				recordFound = true;
			}
		} catch (final SQLException ex) {
			valid = false;
			dirty = false;
			throw ex;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}

			} catch (final SQLException ex) {
			}
		}
		valid = true;
		dirty = false;
		return recordFound;
	}

	/**
	 * Is used to check if the values have been retrieved from or written to the underlying database table.
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Builds the SQL SELECT statement.
	 * 
	 * @return a String with the SELECT command
	 */
	protected String getSelectString() {
		final StringBuffer sqlString = new StringBuffer(512);
		sqlString.append(unnamed.M.B(""));
		sqlString.append(unnamed.M.B(""));
		sqlString.append(unnamed.M.B(""));
		return sqlString.toString();
	}
}
