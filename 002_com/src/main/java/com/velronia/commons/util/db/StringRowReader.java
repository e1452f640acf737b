/*
 * Reads the first row of a query as a String array. Because it extends StubSqlExecutor, the cursor
 * methods throw. fetchRow returns null when no row comes back, and otherwise an array sized to the
 * column count, with null entries for SQL NULL values. SQLException is rethrown after the
 * statement and result set are closed.
 */
package com.velronia.commons.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StringRowReader extends StubSqlExecutor {
  public String[] fetchRow(String sql) throws SQLException {
    Statement    st            = null;
    ResultSet    rs            = null;
    String[]     row           = null;
    String       value         = null;
    int          numCols       = 0;
    
    try {
      st = connection.createStatement();
      rs = st.executeQuery(sql);
      if(rs.next()) {
        numCols = rs.getMetaData().getColumnCount();
        row = new String[numCols];
        for(int i = 0 ; i < numCols ; i++) {
          value = rs.getString(i+1);
          row[i] = value;
        }
      }
    } catch (SQLException ex) {
      throw(ex);
    } finally {
      try{
        if( st != null ) {
          st.close();
        }
        if(rs != null) {
          rs.close();
        }
      } catch( SQLException e2 ) {}
    }
    return row;
  }
  
  public StringRowReader(Connection conn) {
    connection = conn;
  }
}
