package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * A class that reads a collection of SRADEF records from the database. This object is like a ResultSet
 */
public class RecordList {

	/** JDBC Connection object*/
	protected Connection connection;
	/** A Collection that holds the <code>SqlRecord</code> objects*/
	protected Vector items;
	/** Current position of the cursor - points to the current record object*/
	protected int position;
	/** Contstant <code>true</code>*/
	protected final boolean active=true;



	/**
	 * General Constructor
	 * @param connection JDBC connection object
	 */
	public RecordList(Connection connection) {
		super();

		this.connection = connection;
	}



	/**
	 * Assume position at first element in the collection 
	 */
	public boolean reset() {
		if (this.items == null) {
			return false; 
		}
		this.position = 0;
		return true;
	}



	/**
	 * Returns current object from the collection or <code>null</code> if not available
	 * @return the current object in the collection - if available, else <code>null</code>
	 */
	public SqlRecord current() {
		if (this.items == null) {
			return null; 
		}
		return (SqlRecord)this.items.elementAt(this.position);
	}


	
	/**
	 * Move the position pointer to next in the collection
	 * @return true when position pointer is moved, false otherwise
	 */
	public boolean moveNext() {
		if (this.items == null) {
			return false; 
		}
		if (this.position < this.items.size() - 1) {
			this.position++;
			return true;
		}
		return false;
	}



	/**
	 * Move the position pointer to last in the collectiion
	 * @return true when position pointer is moved, false otherwise
	 */
	public boolean moveLast() {
		if (this.items == null) {
			return false; 
		}
		this.position = this.items.size() - 1;
		return true;
	}



	/**
	 * Move the position pointer to previous in the collection
	 * @return true when position pointer is moved, false otherwise
	 */
	public boolean movePrevious() {
		if (this.items == null) {
			return false; 
		}
		if (this.position > 0) {
			this.position--;
			return true;
		}
		return false;
	}



	/**
	 * Returns the number of items in the collection
	 * @return the number of items if collection has been loaded, -1 otherwise
	 */
	public int size() {
		if (this.items == null) {
			return -1; 
		}
		return this.items.size();
	}
	

	
	/**
	 * Load all <code>SqlRecord</code> objects from the database into this collection
	 * @return number of records retrieved
	 */
	public int loadAll() throws SQLException {
		return loadWhere("");
	}



	/**
	 * Retrieve all records based on where clause. The where clause is appended to 
	 * the base select sql. The results are loaded into this Collection
	 * @param whereClause the where clause to append
	 * @return number of records retrieved
	 */
	public int loadWhere(String whereClause) throws SQLException {
		Statement stmt = null;
		ResultSet rslt = null;
		String sql ;
		
		sql = StringDecoder.decode("");
		
		// Append where clause
		if (whereClause.trim().length() > 0) {
			sql += StringDecoder.decode("") + whereClause;
		}
		try {
			stmt  = this.connection.createStatement();
			rslt = stmt.executeQuery(sql);

			this.items   = new Vector(100, 100);
			while (rslt.next()) {
				SqlRecord record = new SqlRecord(this.connection);
				record.populateFrom(rslt);
				this.items.addElement(record);
			}
		} catch (SQLException exception) {
			throw exception;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (rslt != null) {
					rslt.close();
				}
			} catch (SQLException exception) {}
		}

		// Assume position at first element in the collection 
		this.position = 0;

		return this.items.size();
	}




	/**
	 * Creates a new record and adds it to the collection.
	 * @param id 
	 * @param name
	 * @param type
	 * @return true when the record is added the to the collection, false otherwise
	 */
	public boolean add(String id, String name, String type, String value) throws SQLException {

		SqlRecord record = new SqlRecord(this.connection);
		if (record.create(id, name, type, value)) {
			this.items.addElement(record);
			return true;
		} else {
			return false;
		}
	}
	
	
}
