package com.velronia.sradef.records;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Looks up records in the database and exposes their values as delimited text.
 */
public class RecordFinder extends LogManager2 {
  private RecordIterator iterator;

  /**
   * Loads data using the given args. 
   * 
   * @param requester
   * @param owner
   * @param status
   * @return true if a matching row was found
   */
  public boolean findByTriple(String requester, String owner, String status) {
    
    // Check input
    if(closed) {
      return false;
    }
    else if(requester == null || status == null || owner == null) {
      return false;
    }
    
    PreparedStatement stmt = null;
    ResultSet resultSet = null;
    
    boolean result = false;
    if(connection == null) {
      return false;
    }
    String query;
    query = unnamed.StringDecoder.decode("");
    try {
      stmt = connection.prepareStatement(query);
      stmt.setString(1, status);
      stmt.setString(2, requester);
      stmt.setString(3, owner);
      resultSet = stmt.executeQuery();
      if (resultSet.next()) {
          populate(resultSet);
          result = true;
      }
      resultSet.close();
      stmt.close();
      resultSet = null;
      stmt = null;
      loadResults();
      
    } catch (SQLException se) {
    	saved = false;
    	modified = false;
        LoggingFW.log(40000, this, se.getMessage(), se);
    } finally {
        try {
            if (resultSet != null) resultSet.close();
            if (stmt != null) stmt.close();
        } catch (SQLException se2) {
            LoggingFW.log(40000, this, se2.getMessage(), se2);
        }
    }

    saved = true;
    modified = false;
    return result;
  }
  
  /**
   * Loads data using the given args.
   * 
   * @param owner
   * @param from
   * @return true if a matching row was found
   */
  public boolean findByPair(String owner, String from) {
    
    // Check input
    if(closed) {
      return false;
    }
    else if(owner == null || from == null) {
      return false;
    }
    
    PreparedStatement stmt = null;
    ResultSet resultSet = null;
    
    boolean result = false;
    if(connection == null) {
      return false;
    }
    String query;
    query = unnamed.StringDecoder.decode("");
    try {
      stmt = connection.prepareStatement(query);
      stmt.setString(1, from);
      stmt.setString(2, owner);
      resultSet = stmt.executeQuery();
      if (resultSet.next()) {
          populate(resultSet);
          result = true;
      }
      resultSet.close();
      stmt.close();
      resultSet = null;
      stmt = null;
      loadResults();
    } catch (SQLException se) {
    	saved = false;
    	modified = false;
        LoggingFW.log(40000, this, se.getMessage(), se);
    } finally {
        try {
            if (resultSet != null) resultSet.close();
            if (stmt != null) stmt.close();
        } catch (SQLException se2) {
            LoggingFW.log(40000, this, se2.getMessage(), se2);
        }
    }

    saved = true;
    modified = false;
    return result;
  }

  public RecordFinder(Connection connection) {
    super(connection);
  }

  public RecordFinder() {
    super();
  }
  
  /**
   * Builds the options string from the option flags.
   */
  public String buildOptions() {
    StringBuffer sb = new StringBuffer();
    
    int options = (this.options == null) ? 0 : this.options.intValue();
    if((options & 0x4) > 0) {
      sb.append(unnamed.StringDecoder.decode(""));
    }
    if((options & 0x2) > 0) {
      if(sb.length() > 0) {
        sb.append(unnamed.StringDecoder.decode(""));
      }
      sb.append(unnamed.StringDecoder.decode(""));
    }
    if((options & 0x10) > 0) {
      if(sb.length() > 0) {
        sb.append(unnamed.StringDecoder.decode(""));
      }
      sb.append(unnamed.StringDecoder.decode(""));
    }
    return sb.toString();
  }

  /**
   * Parses a delimited row into this object's fields. Returns an error text,
   * or null on success.
   */
  public String parseRow(String row, String tag) {
    Tokenizer parser = new Tokenizer(row, tag, true);
    if(parser.countTokens() < 6) {
      return unnamed.StringDecoder.decode("") + row;
    }
    String nullToken = unnamed.StringDecoder.decode("");
    id = parser.getToken(0).equals(nullToken) ? null : new Integer(parser.getToken(0));
    name = parser.getToken(1).equals(nullToken) ? null : parser.getToken(1);
    label = parser.getToken(2).equals(nullToken) ? null : parser.getToken(2);
    description = parser.getToken(3).equals(nullToken) ? null : parser.getToken(3);
    options = parser.getToken(4).equals(nullToken) ? null : new Integer(parser.getToken(4));
    time = parser.getToken(5).equals(nullToken) ? null : new Timestamp(FileUtil2.parseDateToMillis(parser.getToken(5)));
    return null;
  }

  /**
   * Loads the records that belong to this entry into the iterator and closes
   * each of them.
   */
  protected void loadResults() {
    RecordIterator iterator = new RecordIterator(connection);
    try {
      if (id == null) {
        iterator.load(unnamed.StringDecoder.decode(""));
      } else {
        iterator.load(unnamed.StringDecoder.decode("") + id.intValue());
      }
      this.iterator = iterator;
      if (iterator.getCount() <= 0) { // Iterator is empty?
        return;
      }
      do {
        iterator.current().close();
      } while (iterator.next());
    } catch (SQLException se) {
       LoggingFW.log(40000, this, se.getMessage(), se);
    }
  }

  /**
   * Deletes this record. Errors are logged and reported as false.
   */
  @Override
  public boolean delete() {
    try {
      return super.delete();
    } catch (SQLException se) {
      LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + se.getMessage(), se);
    }
    return false;
  }

  /**
   * Returns this object as a delimited string
   * @param delimiter
   * @return the delimited values
   */
  public String toDelimited(String delimiter) {
     StringBuffer sb = new StringBuffer();
     String nullText = unnamed.StringDecoder.decode("");
     sb.append(id == null ? nullText : id.toString()).append(delimiter);
     sb.append(name == null ? nullText : name ).append(delimiter);
     sb.append(label == null ? nullText : label).append(delimiter);
     sb.append(description == null ? nullText : description).append(delimiter);
     sb.append(options == null ? nullText : options.toString()).append(delimiter);
     sb.append(time == null ? nullText : time.toString()).append(delimiter);
     return sb.toString(); 
  }
  
  public void close() {
     this.connection = null;
     this.closed = true;
  }
  
  public RecordIterator getIterator() {
    return iterator;
  }
}
