/*
 * Serves as an abstract base for JDBC helpers, holding a connection plus state flags and leaving
 * close, clear, advance and hasRows to subclasses. executeUpdate2 and queryInt each create a
 * Statement on connection and run one statement. They close that Statement in finally and wrap any
 * SQLException in VelroniaException.
 */
package com.velronia.commons.util.db;

import com.velronia.commons.exception.VelroniaException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class SqlExecutor {
  /**
   * Must be set before executeUpdate2 or queryInt is called; the no-argument constructor leaves it
   * null.
   */
  protected Connection connection = null;
  protected int queryTimeout;
  protected int maxRows;
  protected int batchSize;
  /**
   * Only the Connection constructor sets this to false.
   */
  protected boolean ownsConnection = true;
  protected boolean executed = false;
  protected boolean closed = false;
  protected static String defaultSql = null;
  protected String sqlText;
  protected static String cachedSql = null;
  protected static String cachedName = null;
  protected int updateCount;
  
  public SqlExecutor() {
  
  }

  public SqlExecutor(Connection conn) {
    connection = conn;
    ownsConnection = false;
    executed = false;
    closed = false;
  }

  public boolean isExecuted() { return executed; }
  
  public int executeUpdate2(String sqlText) throws VelroniaException {
    // Null SQL returns 0 without touching the connection.
    if (sqlText == null) return 0;
    int result = 0;
    Statement statement = null;
    
    try {
      statement = connection.createStatement();
      
      result = statement.executeUpdate(sqlText);
    } catch (SQLException e) {
      throw new VelroniaException(e.getMessage(), e);
    } finally {
      // Close errors are ignored so they don't replace the result or the original exception.
      try{ if( statement != null ) { statement.close(); } } catch( SQLException e2 ) { }
    }
    return result;
  }

  public boolean isClosed() { return closed; }
  /**
  * This method creates a statement and returns the int in the first column
  * of the first row, or 0 if there is no row. The Statement is closed afterwards.
  */
  public int queryInt(String sql, String where) throws VelroniaException {
    int ret = 0;
    // The query is built by concatenating fixed text, sql and where, with where appended exactly
    // as given.
    sql = unnamed.M.B("") + sql + unnamed.M.B("") + where;
    Statement st = null;
    try {
         st = connection.createStatement();
         ResultSet rs = st.executeQuery(sql);
         // getInt returns 0 for SQL NULL, so a NULL value and an empty result both give 0.
         if (rs.next()) {
            ret = rs.getInt(1);
         }        	
    } catch (SQLException e) {
        throw new VelroniaException(e.getMessage(), e);        
    } finally {		   	
        try{ if( st != null ) { st.close(); } } catch( SQLException e2 ) { }	
    }
    return ret;
  }  
  
  public abstract void close() throws Exception;
  public abstract void clear();
  public abstract boolean advance() throws Exception ;
  public abstract boolean hasRows() throws Exception;
}
