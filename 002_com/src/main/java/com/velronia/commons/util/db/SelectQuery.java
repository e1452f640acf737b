package com.velronia.commons.util.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a convenience and helper class that is used
 * to simplify the routine ResultSet operation. It can
 * execute a SQL using a SQL string or a parameterized
 * list and enables navigation through the rows one at a time.
 */
public class SelectQuery {  
  protected Statement statement;
  protected ResultSet resultSet ;
  protected ResultSetMetaData metaData;
  protected Connection connection;
  private static final String LOG_SOURCE = "GenericSelectQuery";

  public SelectQuery(Connection connection) {
    this.connection=connection;
  }
  
  public void execute(String sql) throws SQLException {
    statement = connection.createStatement();
    resultSet = statement.executeQuery(sql);
    metaData=resultSet.getMetaData();
  }
  
  /**
   * Execute a parameterized stament
   */
  @SuppressWarnings("deprecation")
  public void executeWithParams( String sql, List<Object> parameters ) throws SQLException {
    statement = connection.prepareStatement(sql);
    ParameterMetaData md = ((PreparedStatement) statement).getParameterMetaData();
    if( md.getParameterCount() != parameters.size() ) {
      LoggingFW.log(30000, this, unnamed.M.B("") + sql );
    }

    for( int i=1; i<=parameters.size(); i++ ) {      
      Object value=parameters.get(i-1);
      String className=md.getParameterTypeName(i);

      if( value instanceof Timestamp ) {
        ((PreparedStatement) statement).setTimestamp(i, (Timestamp)value);          
      } else {
        ((PreparedStatement) statement).setObject(i, value);        
      }
      
      LoggingFW.log(10000, LOG_SOURCE, className );
    }
    resultSet = ((PreparedStatement) statement).executeQuery();
    metaData=resultSet.getMetaData();
  }
  
  /**
   * Returns a list of strings representing the next row or null if there are no more rows.
   * HELPFUL TIP: To iterate though a 'large' ResultSet, have a while loop interating while the value returned by this method is not null.
   */
  public List<String> nextRow() throws SQLException {
    List<String> row = null;
    if( resultSet.next() ) {
      row=new ArrayList<String>();
      
      for( int i=1, colCount=metaData.getColumnCount(); i<=colCount; i++ ) {
        row.add( resultSet.getString(i) );         
      }
    }  
    
    return row;
  }

  public void close() throws SQLException {
    resultSet.close();
    statement.close();
  }
}
