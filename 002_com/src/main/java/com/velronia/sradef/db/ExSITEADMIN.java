/*
 * Extends the DaoSITEADMIN row with lookups by parameter values, text conversion and loading of
 * related EditorRows. The two finder methods run a prepared query, copy the first matching row
 * into the inherited fields with fillFromResultSet, then call loadResults. loadResults uses SAID
 * to load and lock the related rows that getPreferences returns. parseRow and toDelimited convert
 * the six fields SAID, SITENAME, LOGIN, PASSWORD, ACCESSLEVEL and CREATEDON to and from delimited
 * text. After setReadOnly, both finders return false.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.records.EditorRows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Looks up records in the database and exposes their values as delimited text.
 */
public class ExSITEADMIN extends DaoSITEADMIN {
  /**
   * Set by loadResults only after loadRows succeeds, so a failed load keeps the previous rows.
   */
  private EditorRows iterator;

  /**
   * Loads data using the given args. 
   * 
   * @param requester
   * @param owner
   * @param status
   * @return true if a matching row was found
   */
  public boolean fetchByLoginID(String requester, String owner, String status) {
    
    // Check input
    if(readOnly) {
      // The readOnly check comes before any other test, so a read-only object never queries.
      return false;
    }
    else if(requester == null || status == null || owner == null) {
      return false;
    }
    
    PreparedStatement stmt = null;
    ResultSet resultSet = null;
    
    boolean result = false;
    if(dbConn == null) {
      return false;
    }
    String query;
    query = unnamed.StringDecoder.decode("");
    try {
      stmt = dbConn.prepareStatement(query);
      // Parameters are bound in the order status, requester, owner. This must match the
      // placeholder order of the query, not the method's argument order.
      stmt.setString(1, status);
      stmt.setString(2, requester);
      stmt.setString(3, owner);
      resultSet = stmt.executeQuery();
      // Only the first row is used; further matches are ignored.
      if (resultSet.next()) {
          fillFromResultSet(resultSet);
          result = true;
      }
      // Closed and nulled here so the finally block does not close them a second time.
      resultSet.close();
      stmt.close();
      resultSet = null;
      stmt = null;
      // Runs even when no row matched; in that case SAID keeps whatever value it held before this
      // call.
      loadResults();
      
    } catch (SQLException se) {
    	valid = false;
    	dirty = false;
        LoggingFW.log(40000, this, se.getMessage(), se);
    } finally {
        try {
            if (resultSet != null) resultSet.close();
            if (stmt != null) stmt.close();
        } catch (SQLException se2) {
            LoggingFW.log(40000, this, se2.getMessage(), se2);
        }
    }

    valid = true;
    dirty = false;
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
    if(readOnly) {
      return false;
    }
    else if(owner == null || from == null) {
      return false;
    }
    
    PreparedStatement stmt = null;
    ResultSet resultSet = null;
    
    boolean result = false;
    if(dbConn == null) {
      return false;
    }
    String query;
    query = unnamed.StringDecoder.decode("");
    try {
      stmt = dbConn.prepareStatement(query);
      // Binds from before owner, the reverse of the argument order.
      stmt.setString(1, from);
      stmt.setString(2, owner);
      resultSet = stmt.executeQuery();
      if (resultSet.next()) {
          fillFromResultSet(resultSet);
          result = true;
      }
      resultSet.close();
      stmt.close();
      resultSet = null;
      stmt = null;
      loadResults();
    } catch (SQLException se) {
    	valid = false;
    	dirty = false;
        LoggingFW.log(40000, this, se.getMessage(), se);
    } finally {
        try {
            if (resultSet != null) resultSet.close();
            if (stmt != null) stmt.close();
        } catch (SQLException se2) {
            LoggingFW.log(40000, this, se2.getMessage(), se2);
        }
    }

    valid = true;
    dirty = false;
    return result;
  }

  public ExSITEADMIN(Connection connection) {
    super(connection);
  }

  public ExSITEADMIN() {
    super();
  }
  
  /**
   * Builds the options string from the option flags.
   */
  public String buildOptions() {
    StringBuffer sb = new StringBuffer();
    
    // A null ACCESSLEVEL counts as 0 and yields an empty string. Bits other than 0x4, 0x2 and 0x10
    // are ignored.
    int options = (this.ACCESSLEVEL == null) ? 0 : this.ACCESSLEVEL.intValue();
    if((options & 0x4) > 0) {
      sb.append(unnamed.StringDecoder.decode(""));
    }
    // Example: ACCESSLEVEL 6 sets 0x4 and 0x2, giving the first label, the separator and the
    // second label. 20 sets 0x4 and 0x10, giving the first and third labels.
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
    // Fewer than six tokens returns an error text containing the row and leaves all fields
    // unchanged; extra tokens are ignored.
    if(parser.countTokens() < 6) {
      return unnamed.StringDecoder.decode("") + row;
    }
    String nullToken = unnamed.StringDecoder.decode("");
    // Fields are assigned in order. A NumberFormatException from new Integer on a bad token
    // propagates after the earlier fields have already been replaced.
    SAID = parser.getToken(0).equals(nullToken) ? null : new Integer(parser.getToken(0));
    SITENAME = parser.getToken(1).equals(nullToken) ? null : parser.getToken(1);
    LOGIN = parser.getToken(2).equals(nullToken) ? null : parser.getToken(2);
    PASSWORD = parser.getToken(3).equals(nullToken) ? null : parser.getToken(3);
    ACCESSLEVEL = parser.getToken(4).equals(nullToken) ? null : new Integer(parser.getToken(4));
    CREATEDON = parser.getToken(5).equals(nullToken) ? null : new Timestamp(FileUtil2.parseDateToMillis(parser.getToken(5)));
    return null;
  }

  /**
   * Loads the records that belong to this entry into the iterator and closes
   * each of them.
   */
  protected void loadResults() {
    // This local shadows the field and is stored into it only after loadRows returns.
    EditorRows iterator = new EditorRows(dbConn);
    try {
      // With a null SAID a fixed filter is used; otherwise the filter ends with the numeric SAID.
      if (SAID == null) {
        iterator.loadRows(unnamed.StringDecoder.decode(""));
      } else {
        iterator.loadRows(unnamed.StringDecoder.decode("") + SAID.intValue());
      }
      this.iterator = iterator;
      // The do-while reads a current row before moving, so the empty case must return first.
      if (iterator.getRowCount() <= 0) { // Iterator is empty?
        return;
      }
      do {
        // Every related row is marked read-only before the rows are exposed through
        // getPreferences.
        iterator.getCurrentRow().setReadOnly();
      } while (iterator.moveNext());
    } catch (SQLException se) {
       LoggingFW.log(40000, this, se.getMessage(), se);
    }
  }

  /**
   * Inserts this record. Errors are logged and reported as false.
   */
  @Override
  public boolean insert() {
    try {
      // Turns an SQLException into a logged false; unchecked exceptions still propagate.
      return super.insert();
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
     // Each value, including the last, is followed by the delimiter, so six fields give six
     // delimiters. Null fields become the decoded null text.
     sb.append(SAID == null ? nullText : SAID.toString()).append(delimiter);
     sb.append(SITENAME == null ? nullText : SITENAME ).append(delimiter);
     sb.append(LOGIN == null ? nullText : LOGIN).append(delimiter);
     sb.append(PASSWORD == null ? nullText : PASSWORD).append(delimiter);
     sb.append(ACCESSLEVEL == null ? nullText : ACCESSLEVEL.toString()).append(delimiter);
     sb.append(CREATEDON == null ? nullText : CREATEDON.toString()).append(delimiter);
     return sb.toString(); 
  }
  
  public void setReadOnly() {
     // Dropping the connection keeps loadResults and the finders from reaching the database;
     // readOnly makes the finders return false first.
     this.dbConn = null;
     this.readOnly = true;
  }
  
  public EditorRows getPreferences() {
    return iterator;
  }
}
