/*
 * Installs the database schema in guarded steps, so each statement runs only when a check says it
 * is needed. createAllTables is the entry point and calls the create methods in a fixed order.
 * Each create method builds SQL text in a StringBuffer, joining lines with CRLF, and passes it to
 * one of three helpers. executeIfNoRows runs it when a test query returns no rows,
 * executeIfCountZero when a count query yields 0, and executeIfQueryFails when a test query
 * throws. Each helper borrows its own pooled connection and releases it in finally, so no
 * connection or statement is shared between calls.
 */
package com.velronia.sradef.backup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.velronia.common.errors.ProcessingException;
import com.velronia.pool.ConnectionPool;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.ServerConfig;

import unnamed.StringDecoder;

/**
 * Executes the SQL statements that create the database schema.
 */
public class SchemaInstaller {
	
	/**
	 * Executes a SQL Statement against the database if a table has no rows
	 * @param table Table to query for the row count
	 * @param sql SQL statement to execute if the specified table has no rows
	 * @return True if the SQL string was executed, <code>false</code> if the SQL string was NOT executed
	 */
	
	protected boolean executeIfCountZero(String table, String sql) throws ProcessingException {
		// Stays false unless the guarded update finishes without an exception.
		boolean executed = false;
		Connection conn = null;
        try {
            // The connection is acquired outside the main try, so a failed getConnection throws
            // before the finally that would release a null conn.
            conn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
            throw new ProcessingException(StringDecoder.decode(""), e);
        }
        
        
        try {
        	String test = StringDecoder.decode("") + table.toUpperCase() + "";
            
            Statement stat = conn.createStatement();
            try {
            	// The count is read from column 1 of the first row; a value such as 3 skips the
            	// update and the method returns false.
            	ResultSet rs = stat.executeQuery(test);
    	        rs.next();
    	        int count = rs.getInt(1);
    	        rs.close();
            	stat.close();
           	
            	// The first Statement was closed above, so a fresh one is created for the update.
            	if (count == 0) {
            		stat = conn.createStatement();
					stat.executeUpdate(sql);
	            	stat.close();
            		executed = true;
            	}
            	
            } catch (SQLException e) {
	            // SQL errors from the count query or the update are logged here rather than
	            // thrown; executed is set only after executeUpdate returns, so a failed update
	            // still yields false.
	            Logger2.logException(40000, this, e.getMessage(), e);
	        }
            
        } catch (SQLException e) {
	            // Reached only when createStatement itself fails, because the inner catch handles
	            // everything after it.
	            throw new ProcessingException(
	                StringDecoder.decode("") + e.getMessage(), e);
	            
        } finally {
            // Returns the connection to the pool on every path once it was obtained, including
            // when a ProcessingException is thrown.
            ConnectionPool.getInstance().releaseConnection(conn);
        }
        
        return executed;
        
	}
	
    
	
	/**
	 * Builds a ten-line statement and runs it under two executeIfNoRows checks with different test
	 * arguments, logging only when the second one runs. It then runs five single statements, each
	 * guarded by executeIfQueryFails and logged when executed, and ends with one statement guarded
	 * by executeIfCountZero.
	 */
	private void createCoreTables() throws ProcessingException {
		// 222 is only an initial capacity; the buffer grows if the appended text is longer.
		StringBuffer sb = new StringBuffer(222);
		
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	// The last line gets no CRLF, so the lines are separated, not terminated.
    	sb.append(StringDecoder.decode(""));
		
		String test = StringDecoder.decode("");
		// The boolean result is ignored here, so no log entry is written for this run.
		executeIfNoRows(test, sb.toString());
		
		// Here test holds the built SQL and is passed as the sql argument, not as the table
		// argument.
		test = sb.toString();
		if (executeIfNoRows(StringDecoder.decode(""), test)) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}
		
		
		// Clearing the buffer keeps earlier statement text out of the next statement; without it
		// the texts would be concatenated into one string.
		sb.setLength(0);
		sb.append(StringDecoder.decode(""));
		// Arguments follow the field, table, sql order of executeIfQueryFails.
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}

		
		
		sb.setLength(0);
		sb.append(StringDecoder.decode(""));
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}

		
		
		sb.setLength(0);
		sb.append(StringDecoder.decode(""));
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}
		
		
		
		sb.setLength(0);
		sb.append(StringDecoder.decode(""));
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}
		
		
		
		sb.setLength(0);
		sb.append(StringDecoder.decode(""));
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}
		
		
		sb.setLength(0);
		sb.append(StringDecoder.decode(""));
		executeIfCountZero(StringDecoder.decode(""), sb.toString());
		
	
	}
	
	/**
	 * Builds a seven-line statement and runs it once, guarded by executeIfNoRows.
	 */
	private void createSessionTables() throws ProcessingException {
    	StringBuffer sb = new StringBuffer(182);

    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode(""));
    	
    	String test = StringDecoder.decode("");
    	executeIfNoRows(test, sb.toString());
    }
	
	/**
	 * Runs a seven-line statement guarded by executeIfNoRows, then one statement guarded by
	 * executeIfQueryFails that is logged when it runs.
	 */
	private void createLogTables() throws ProcessingException {
    	StringBuffer sb = new StringBuffer(62);

    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode(""));
    	
    	String test = StringDecoder.decode("");
    	executeIfNoRows(test, sb.toString());
    	
    	sb.setLength(0);
		sb.append(StringDecoder.decode(""));
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}
    	
    }
	
	/**
	 * Runs a seven-line statement guarded by executeIfNoRows, then a statement guarded by
	 * executeIfCountZero.
	 */
	private void createSettingsTables() throws ProcessingException {
    	StringBuffer sb = new StringBuffer(197);

    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode(""));

    	String test = StringDecoder.decode("");
    	executeIfNoRows(test, sb.toString());

    	// Both the table and the SQL are passed as decoded strings directly, so the buffer is not
    	// used.
    	executeIfCountZero(StringDecoder.decode(""), StringDecoder.decode(""));

    }
	
	/**
	 * Builds one statement whose groups are separated by blank CRLF lines and sends it as a single
	 * executeUpdate text.
	 */
	private void createReportTables() throws ProcessingException {
    	StringBuffer sb = new StringBuffer(599);

    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append("\r\n");
    	sb.append(StringDecoder.decode(""));
    	
    	
    	String test = StringDecoder.decode("");
    	executeIfNoRows(test, sb.toString());

    	// When the query-failure check runs its statement, the earlier buffer text is tried again
    	// under the same executeIfNoRows test, so it runs only if that test now returns no rows.
    	if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""))) {
    		executeIfNoRows(test, sb.toString());
    		
    	}
    	
    }
	
	/**
	 * Builds a nine-line statement and runs it once, guarded by executeIfNoRows.
	 */
	private void createUserTables() throws ProcessingException {
    	StringBuffer sb = new StringBuffer(263);

    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode(""));

    	String test = StringDecoder.decode("");
    	executeIfNoRows(test, sb.toString());

    }
	
	/**
	 * Runs a test query built around the given table name.
	 * @return <code>true</code> if the query returned at least one row
	 */
	public boolean hasRows(String table) throws ProcessingException {
    	// Starts true and becomes false only when the result set has no first row; a query error
    	// throws instead of returning.
    	boolean hasRows = true;
        Connection conn = null;
        try {
            conn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
            throw new ProcessingException(StringDecoder.decode(""), e);
        }
    	
    	try {
    		// The parameter is reused to hold the full query text, with the table name placed
    		// between a decoded prefix and a decoded suffix.
    		table = StringDecoder.decode("") + table + StringDecoder.decode("");
    		Statement stat = conn.createStatement();
			ResultSet rs = stat.executeQuery(table);
			if (!rs.next()) {
				hasRows = false;
			}
			rs.close();
    		stat.close();
		} catch (SQLException e) {
			throw new ProcessingException(StringDecoder.decode("") + e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
		
		return hasRows;
    }
	
	/**
	 * Executes a SQL statement if a test query built around the given table returns no rows.
	 * @return True if the SQL string was executed
	 */
	protected boolean executeIfNoRows(String table, String sql) throws ProcessingException {
		boolean executed = false;
		Connection conn = null;
    	try {
            conn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
            throw new ProcessingException(StringDecoder.decode(""), e);
        }

    	try {
	    	String test = StringDecoder.decode("") + table + StringDecoder.decode("");
	    	Statement stat = conn.createStatement();
	    	ResultSet rs = stat.executeQuery(test);
	        // One Statement serves both calls; the result set is closed on both branches before
	        // the Statement is closed.
	        if (!rs.next()) {
	        	rs.close();
	        	stat.executeUpdate(sql);
	            executed = true;
	        } else {
	        	rs.close();
	        }
	        stat.close();
        } catch (SQLException e) {
        	// Unlike executeIfCountZero, any SQL error from the test query or the update is
        	// rethrown as a ProcessingException.
        	throw new ProcessingException(StringDecoder.decode("") + e.getMessage(), e);
        } finally {
            ConnectionPool.getInstance().releaseConnection(conn);
        }
        return executed;
	}
	
	
	/**
	 * Nothing runs unless ServerConfig reports secure. No step catches ProcessingException, so a
	 * failure stops all later steps, and the work done by earlier steps stays in place.
	 */
	public void createAllTables() throws ProcessingException {
		if (ServerConfig.getInstance().isSecure()) {
			createConstraints();
			
			createCoreTables();
			
			createLogTables();
			createSessionTables();
			
			createUserTables();
	        createProcedures();
	        
	        createSettingsTables();
	        createReportTables();
		}
	        
	}
	
	/**
	 * Executes a SQL Statement against the database if a test query fails. The test query is built from the
	 * given table and field; if it throws an exception, the <code>sql</code> statement is executed on the same statement.
	 * @param field field referenced by the test query
	 * @param table table referenced by the test query
	 * @param sql SQL statement to execute if the test query fails
	 * @return True if the SQL string was executed, <code>false</code> if the SQL string was NOT executed
	 */
	
	protected boolean executeIfQueryFails(String field, String table, String sql) throws ProcessingException {
		boolean executed = false;
		Connection conn = null;
    	try {
            conn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
            throw new ProcessingException(StringDecoder.decode(""), e);
        }
    	
    	try {
    	
	    	// The test query is assembled from decoded pieces around the table name and then the
	    	// field name.
	    	String test = StringDecoder.decode("") + table + StringDecoder.decode("") + field + StringDecoder.decode("");
	    	
	    	Statement stat = conn.createStatement();
	    	try {
		    	// Only success or failure matters here; the result set is closed without being
		    	// read.
		    	ResultSet rs = stat.executeQuery(test);
		    	rs.close();
	        } catch (SQLException e) {
				// Any SQLException from the test query triggers the update, whatever its cause. If
				// the update itself throws, the outer catch wraps it in a ProcessingException.
				stat.executeUpdate(sql);
	            executed = true;
	        }
	        stat.close();
    	
    	} catch (SQLException e) {
        	throw new ProcessingException(StringDecoder.decode("") + e.getMessage(), e);
        } finally {
            ConnectionPool.getInstance().releaseConnection(conn);
        }
        
        return executed;
	}
	
	
	/**
	 * Runs a seven-line statement guarded by executeIfNoRows, then four single statements, each
	 * guarded by executeIfQueryFails and logged when it runs.
	 */
	private void createConstraints() throws ProcessingException {
		StringBuffer sb = new StringBuffer(136);
		
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode(""));
		
    	String test = StringDecoder.decode("");
    	executeIfNoRows(test, sb.toString());
    	
    	sb.setLength(0);
    	sb.append(StringDecoder.decode(""));
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}

    	
    	
    	sb.setLength(0);
    	sb.append(StringDecoder.decode(""));
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}

		

		sb.setLength(0);
    	sb.append(StringDecoder.decode(""));
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}

		
		sb.setLength(0);
		sb.append(StringDecoder.decode(""));
		if (executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) {
			Logger2.log(20000, this, StringDecoder.decode(""));
		}

	}
    
	/**
	 * Builds a six-line statement and runs it once, guarded by executeIfNoRows.
	 */
	private void createProcedures() throws ProcessingException {
		StringBuffer sb = new StringBuffer(174);
    	
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode("")).append("\r\n");
    	sb.append(StringDecoder.decode(""));
    	
    	String test = StringDecoder.decode("");
    	executeIfNoRows(test, sb.toString());

    }

}
