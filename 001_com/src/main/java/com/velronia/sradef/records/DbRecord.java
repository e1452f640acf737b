package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * The basic record that contains methods to load, save state between java objects and databases
 */
public class DbRecord extends AuditRecord {

	/** The <code>Connection</code> object*/
	protected Connection connection;
	/** the cached select sql */
	protected String selectSql = null;
	/** the cached insert sql */
	protected String insertSql = null;
	/** the cached update sql */
	protected String updateSql = null;
	/** the cached delete sql */
	protected String deleteSql = null;
	/** denotes if this object is created programmatically. A record created in this manner cannot be saved or loaded from the database.*/
	protected boolean detached;
	/** This flag is set to true when the record is loaded, inserted or updated, and to false when it is deleted.*/
	protected boolean loaded;



	/**
	 * Empty constructor - No connection to databaase
	 */
	public DbRecord() {
		super();

		this.connection = null;
		this.detached = true;
		this.modified = false;
		this.loaded = false;
	}



	/**
	 * Create a db record 
	 * @param connection
	 */
	public DbRecord(Connection connection) {
		super();

		this.connection = connection;
		this.detached = false;
		this.modified = false;
		this.loaded = false;
	}



	/**
	 * Populate current record using values from source object
	 * @param resultSet the source object
	 * @throws SQLException when value of any column in the result set cannot be copied
	 */
	public void populate(ResultSet resultSet) throws SQLException {
		this.depth = this.width = new Integer(resultSet.getInt(StringDecoder.decode("")));
		this.code = new Integer(resultSet.getInt(StringDecoder.decode("")));
		this.hint = resultSet.getString(StringDecoder.decode(""));
		this.label = resultSet.getString(StringDecoder.decode(""));
		this.caption = resultSet.getString(StringDecoder.decode(""));
	}



	/**
	 * Helper function 
	 * @return the select sql used to load an object
	 */
	protected String buildSelectSql() {
		StringBuffer buf = new StringBuffer(512);
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		return buf.toString();
	}

	

	/**
	 * Load this record using its primary key field
	 * @param width the value of key field
	 * @return flag to indicate if a matching record was found
	 * @throws SQLException when load fails 
	 */
	public boolean loadById(Integer width) throws SQLException {
		if (this.detached) {
			return false; 
		}
		PreparedStatement stmt = null;
		ResultSet rslt = null;
		boolean status = false; 

		if (this.connection == null) {
			return false; 
		}

		if (this.selectSql == null) {
			this.selectSql = buildSelectSql();
		}
		try {
			stmt = this.connection.prepareStatement(this.selectSql);

			if (width == null) {
				stmt.setNull(1, java.sql.Types.INTEGER);
			} else {
				stmt.setInt(1, width);
			}
			rslt = stmt.executeQuery();

			if (rslt.next()) {
				populate(rslt);
				status = true; 
			}
		} catch (SQLException exception) {
			this.loaded = false;
			this.modified = false;
			throw exception;
		} finally {
			try {
				if (rslt != null) { 
					rslt.close();
				}
				if (stmt != null){ 
					stmt.close();
				}
			} catch (SQLException exception) {}
		}

		this.loaded = true;
		this.modified = false;
		return status;
	}



	/**
	 * Check if load operation was performed on this object
	 * @return true when load operation was performed on this object, false otherwise
	 */
	public boolean isLoaded() {
		return this.loaded;
	}


	
	/**
	 * Helper function 
	 * Build insert sql
	 * @return the insert sql
	 */
	protected String buildInsertSql() {
		StringBuffer buf = new StringBuffer(512);
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		return buf.toString();
	}



	/**
	 * Insert a new record - the key of the new record is read back into the object
	 * @return true if insert was successful, false otherwise
	 * @exception SQLException when insert fails
	 */
	public boolean insert() throws SQLException {
		if (this.detached) {
			return false; 
		}
		PreparedStatement stmt = null;
		
		if (this.connection == null) {
			return false; 
		}
		try {
			this.connection.setAutoCommit(false);

			if ( this.insertSql == null ) {
				this.insertSql = buildInsertSql();
			}
			stmt = this.connection.prepareStatement(this.insertSql);

			if ( this . code == null ) { stmt.setNull (1 , Types.INTEGER); } else { stmt.setInt (1 , this . code); }
			if ( this . hint == null ) { stmt.setNull (2 , Types.VARCHAR); } else { stmt.setString (2 , this . hint); }
			if ( this . label == null ) { stmt.setNull (3 , Types.VARCHAR); } else { stmt.setString (3 , this . label); }
			if ( this . caption == null ) { stmt.setNull (4 , Types.VARCHAR); } else { stmt.setString (4 , this . caption); }
			stmt.executeUpdate();
			stmt.close();

			this.loaded = true;
			this.modified = false;

			// Retrieve the key assigned to the new row
			String sql = StringDecoder.decode("");

			Statement stmt1 = this.connection.createStatement();
			ResultSet rslt = stmt1.executeQuery(sql);
			if (rslt.next()) {
				this.width = new Integer(rslt.getInt(1));
			}
			rslt.close();
			stmt1.close();
			
			this.depth = this.width;
			
			this.connection.commit();
			this.connection.setAutoCommit(true);
		} catch (SQLException exception) {
			this.connection.rollback();
			this.connection.setAutoCommit(true);
			throw exception;
		} finally {
			try {
				if (stmt != null){ 
					stmt.close();
				}
			} catch (SQLException exception) {}
		}
		
		return true;
	}



	/**
	 * Helper function 
	 * Build Update sql
	 * @return the Update sql
	 */
	protected String buildUpdateSql() {
		StringBuffer buf = new StringBuffer(512);
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		return buf.toString();
	}



	/**
	 * Update values from the object- the field used to locate the record for update is the primary key field value
	 * @return true if update was successful, false otherwise
	 * @exception SQLException when update fails
	 */
	public boolean update() throws SQLException {
		if (this.detached) {
			return false; 
		}
		PreparedStatement stmt = null;

		if (this.connection == null) {
			return false; 
		}

		if (this.updateSql == null) {
			this.updateSql = buildUpdateSql();
		}
		try {
			// Update
			stmt = this.connection.prepareStatement(this.updateSql);

			if ( this . code == null ) { stmt.setNull (1 , Types.INTEGER); } else { stmt.setInt (1 , this . code); }
			if ( this . hint == null ) { stmt.setNull (2 , Types.VARCHAR); } else { stmt.setString (2 , this . hint); }
			if ( this . label == null ) { stmt.setNull (3 , Types.VARCHAR); } else { stmt.setString (3 , this . label); }
			if ( this . caption == null ) { stmt.setNull (4 , Types.VARCHAR); } else { stmt.setString (4 , this . caption); }
			if ( this . width == null ) {  stmt.setNull (5 , Types.INTEGER); } else { stmt.setInt    (5 , this . depth ); }
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException exception) {
			throw exception;
		} finally {
			try {
				if (stmt != null){ 
					stmt.close();
				}
			} catch (SQLException exception) {}
		}
		
		// Remember the key used to locate this record
		this.depth = this.width;
		this.loaded = true; // Treat this object as loaded
		
		// Update successful   - set modified to false
		this.modified = false;
		return true;
	}


	
	/**
	 * Helper function 
	 * Build the delete sql, if needed
	 * @return the delete sql
	 */
	protected String buildDeleteSql() {
		StringBuffer buf = new StringBuffer(512);
		buf.append(StringDecoder.decode(""));
		buf.append(StringDecoder.decode(""));
		return buf.toString();
	}



	@Override
	public boolean isModified() {
		return this.modified;
	}
	

	
	/**
	 * Delete this record
	 * @return true if delete was successful, false otherwise
	 * @exception SQLException when delete fails
	 */
	public boolean delete() throws SQLException {
		if (this.detached) {
			return false; 
		}
		PreparedStatement stmt = null;

		if (this.connection == null) {
			return false; 
		}
		if (this.deleteSql == null) {
			this.deleteSql = buildDeleteSql();
		}

		try {
			// Delete the record
			stmt = this.connection.prepareStatement(this.deleteSql);  
			if (this.width == null) {
				stmt.setNull(1, Types.INTEGER);
			} else {
				stmt.setInt(1, this.width );
			}
			stmt.executeUpdate();
			stmt.close();

			this.loaded = false;
		} catch (SQLException exception) {
			throw exception;
		} finally {
			try {
				if (stmt != null){ 
					stmt.close();
				}
			} catch (SQLException exception) {}
		}

		return true;
	}
	
	
	
	/**
	 * Set the values of this record and insert it into the database
	 * @param id
	 * @param name
	 * @param type
	 * @param value
	 * @return true if insert was successful, false otherwise
	 */
	public boolean create     (Integer id, String name, String type, String value) throws SQLException {
		
		this.code 	 = id;	
		this.hint 	 = name;
		this.label 	 = type;
		this.caption = value;
		
		return insert();
	} 


	

}
