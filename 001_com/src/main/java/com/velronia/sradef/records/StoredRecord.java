package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

public class StoredRecord extends Store {

	protected String deleteSql;
	protected String selectSql = null;
	protected boolean readOnly;
	protected Connection connection;
	protected boolean saved;
	protected String updateSql = null;
	protected String insertSql = null;

	/**
	 * Copies the columns of the current row into this record
	 */
	public void populate(ResultSet rs) throws SQLException {
		id = new Integer(rs.getInt(StringDecoder.decode("")));
		key = id;
		name = rs.getString(StringDecoder.decode(""));
		label = rs.getString(StringDecoder.decode(""));
		hint = rs.getString(StringDecoder.decode(""));
		description = rs.getString(StringDecoder.decode(""));
	}

	/**
	 * Builds a DELETE SQL string. Override this method to provide the DELETE
	 * query.
	 */
	protected String buildDeleteSql() {
		StringBuffer buff = new StringBuffer(512);
		buff.append(StringDecoder.decode(""));
		buff.append(StringDecoder.decode(""));
		return buff.toString();
	}

	public StoredRecord(Connection c) {
		deleteSql = null;
		connection = c;
		readOnly = false;
		modified = false;
		saved = false;
	}

	protected String buildSelectSql() {
		StringBuffer buff = new StringBuffer(512);
		buff.append(StringDecoder.decode(""));
		buff.append(StringDecoder.decode(""));
		buff.append(StringDecoder.decode(""));
		return buff.toString();
	}

	public StoredRecord() {
		deleteSql = null;
		connection = null;
		readOnly = true;
		modified = false;
		saved = false;
	}

	public boolean insert() throws SQLException {

		// This is the object which represents the statement
		PreparedStatement pstmt = null;

		// Record is read only, cannot create
		if (readOnly)
			return false;

		// Where is this data to be saved?
		if (connection == null)
			return false;

		// Initialize, if null
		if (insertSql == null)
			insertSql = buildInsertSql();

		try {
			// Prepare the statement and set the parameter values
			pstmt = connection.prepareStatement(insertSql);

			if (name == null)
				pstmt.setNull(1, Types.VARCHAR);
			else
				pstmt.setString(1, name);

			if (label == null)
				pstmt.setNull(2, Types.VARCHAR);
			else
				pstmt.setString(2, label);

			if (hint == null)
				pstmt.setNull(3, Types.VARCHAR);
			else
				pstmt.setString(3, hint);

			if (description == null)
				pstmt.setNull(4, Types.VARCHAR);
			else
				pstmt.setString(4, description);

			if (id == null)
				pstmt.setNull(5, Types.INTEGER);
			else
				pstmt.setInt(5, key.intValue());

			// Execute the statement
			pstmt.executeUpdate();

			// Free resources
			pstmt.close();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e2) {
			} // Ignore exceptions from close()
		}

		// Assign new key to this record
		key = id;
		saved = true;
		modified = false;
		return true;
	}

	protected String buildUpdateSql() {
		StringBuffer buff = new StringBuffer(512);
		buff.append(StringDecoder.decode(""));
		buff.append(StringDecoder.decode(""));
		buff.append(StringDecoder.decode(""));
		return buff.toString();
	}

	public boolean update() throws SQLException {

		// This is the object which represents the statement
		PreparedStatement pstmt = null;

		// Record is read only, cannot create
		if (readOnly)
			return false;

		// Where is this data to be saved?
		if (connection == null)
			return false;

		try {
			// Start transaction
			connection.setAutoCommit(false);

			// Initialize, if null
			if (updateSql == null)
				updateSql = buildUpdateSql();

			// Prepare the statement and set the parameter values
			pstmt = connection.prepareStatement(updateSql);

			if (name == null)
				pstmt.setNull(1, Types.VARCHAR);
			else
				pstmt.setString(1, name);

			if (label == null)
				pstmt.setNull(2, Types.VARCHAR);
			else
				pstmt.setString(2, label);

			if (hint == null)
				pstmt.setNull(3, Types.VARCHAR);
			else
				pstmt.setString(3, hint);

			if (description == null)
				pstmt.setNull(4, Types.VARCHAR);
			else
				pstmt.setString(4, description);

			// Execute the statement
			pstmt.executeUpdate();

			// Free resources
			pstmt.close();

			// Update successful
			saved = true;
			modified = false;

			// Read back the identifier of the record from the database
			String selectSql = StringDecoder.decode("") ;
			Statement stmt = connection.createStatement() ;
			ResultSet rs = stmt.executeQuery(selectSql) ;
			if (rs.next())
				id = new Integer(rs.getInt(1)) ;
			rs.close() ;
			stmt.close() ;
			
			key = id;

			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			connection.rollback();
			connection.setAutoCommit(true);
			throw e;
		} finally {
			// Finally close the statement
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
			} // Ignore exceptions from close()
		}

		return true;
	}

	/**
	 * Builds an INSERT SQL statement
	 * 
	 */
	protected String buildInsertSql() {
		// Create insert
		StringBuffer buff = new StringBuffer(512);
		buff.append(StringDecoder.decode(""));
		buff.append(StringDecoder.decode(""));
		buff.append(StringDecoder.decode(""));
		return buff.toString();
	}

	/**
	 * Populate this record
	 * 
	 */
	public boolean findById(Integer searchKey) throws SQLException {

		// This is the object which represents the statement
		PreparedStatement pstmt = null;

		// This is the object which holds the record
		ResultSet rs = null;

		// Set this, if a matching record is found
		boolean found = false;

		// Record is read only, cannot search
		if (readOnly)
			return false;

		// Where is this data to be read from?
		if (connection == null)
			return false;
		try {
			// Initialize, if null
			if (selectSql == null)
				selectSql = buildSelectSql();

			// Prepare the statement and set the parameter values
			pstmt = connection.prepareStatement(selectSql);

			if (searchKey == null)
				pstmt.setNull(1, Types.INTEGER);
			else
				pstmt.setInt(1, searchKey.intValue());

			// Execute the statement
			rs = pstmt.executeQuery();

			// Fetch and exit, after the first record
			if (rs.next()) {
				populate(rs);
				found = true;
			}
		} catch (SQLException e) {
			saved = false;
			modified = false;
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e2) {
			}
		}
		saved = true;
		modified = false;
		return found;
	}

	/**
	 * Update the content of this configuration record
	 */
	public boolean store(String name, String label, String hint,
			String description) throws SQLException {
		this.name = name;
		this.label = label;
		this.hint = hint;
		this.description = description;
		return update();
	}

	public boolean delete() throws SQLException {

		// This is the object which represents the statement
		PreparedStatement pstmt = null;

		// Record is read only, cannot delete
		if (readOnly)
			return false;

		// Where is this data to be deleted from?
		if (connection == null)
			return false;

		// Initialize, if null
		if (deleteSql == null)
			deleteSql = buildDeleteSql();

		try {
			// Prepare the statement and set the parameter values
			pstmt = connection.prepareStatement(deleteSql);

			if (id == null)
				pstmt.setNull(1, Types.INTEGER);
			else
				pstmt.setInt(1, id.intValue());

			// Execute the statement
			pstmt.executeUpdate();

			// Free resources
			pstmt.close();

			// Update successful
			saved = false;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e2) {
			}
		}
		return true;
	}

	// isModified() Returns true if the data was modified
	@Override
	public boolean isModified() {
		return modified;
	}

	// isSaved() Returns true if the data was saved
	public boolean isSaved() {
		return saved;
	}

}
