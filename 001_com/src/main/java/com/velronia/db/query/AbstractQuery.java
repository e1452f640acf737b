package com.velronia.db.query;

import com.velronia.core.exception.ProcessingException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public abstract class AbstractQuery {
	protected int rowIndex;

	protected int rowCount;

	protected int fetchSize;

	protected int columnCount;

	protected boolean done;

	protected boolean closed;

	protected static String lastQuery = null; 

	/** Whether the query object owns the Connection object */
	protected boolean ownsConnection;

	protected String currentSql;

	protected static String errorMessage = null;

	/** 
	 * JDBC connection used to create/close Statement 
	 * objects 
	 */
	protected Connection connection;

	protected static String template = null;


	/** 
	 * PUBLIC CONSTRUCTOR
	 * <p>No arguments constructor. Starts without a Connection object;
	 * ownsConnection is set to <code>true</code>.
	 */
	public AbstractQuery() {
		connection = null;		
		ownsConnection = true;
		done = false;
		closed = false;
	}

	/** 
	 * PUBLIC CONSTRUCTOR
	 * <p>Uses the specified JDBC Connection to create Statement 
	 * objects, does not own the Connection object 
	 * @param   conn	Database connection 
	 */
	public AbstractQuery(Connection conn) {
		connection = conn;		
		ownsConnection = false;
		done = false;
		closed = false;
	}

	/**
	 * 	Builds a query from the given parts, executes it and returns the
	 * 	integer in the first column of the first row.
	 * 
	 * 	@param query		First part of the query
	 * 	@param queryName	Part appended to the end of the query
	 * 	@return				Value of the first column, 0 if there is no row
	 * 	@exception			ProcessingException if the query fails
	 */
	public int queryInt(String query, String queryName) throws ProcessingException {
 
		int retVal = 0;

		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			query = StringDecoder.decode("") + query + StringDecoder.decode("") + queryName;
			ResultSet rs = stmt.executeQuery(query);	
			if(rs.next()) {
				retVal = rs.getInt(1);
			}

		} catch(SQLException e) {
			// We'll need to throw the exception
			throw new ProcessingException(e.getMessage(), e);
		} finally {
			// ====================================
			// = Close the JDBC objects if open =
			// ====================================
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch(SQLException e) {
				// Ignore it
			}
		}

		return retVal;
	}
	
	public abstract void open();
	
	public abstract boolean hasMore() throws Exception;

	public abstract void close() throws Exception;

	/**
	 * @return	Whether this query object is done
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * @return	Whether this query object is closed
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Executes an update statement.
	 * @param   sql            SQL statement that contains the Update statement
	 * @return  int            Number of rows affected, 0 if sql is null
	 */
	public int executeUpdate2(String sql) throws ProcessingException {

		int rc=0; // Number of rows affected
		Statement stmt = null;
		if ( sql == null ) {
			return 0;
		}

		try {
			stmt=connection.createStatement();
			rc=stmt.executeUpdate(sql);
		} catch(SQLException e) {
			throw new ProcessingException(e.getMessage(),e);
		} finally {
			try {
				if(stmt != null) stmt.close();
			} catch(SQLException e) { }
		}
		return rc;
	}

	public abstract boolean next2() throws Exception;
	
}
