/*
 * Holds the Session2 rows returned by one query and steps through them with a cursor position.
 * loadWhere runs the query on the shared connection, builds a Session2 from each row via load,
 * stores them in a typed list and resets the position to 0; loadAll is loadWhere with an empty
 * filter. current, first, last, next and previous read or move the position, and addEntry persists
 * a new Session2 and appends it.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class EntryCursor2 {
  protected final boolean enabled = true;

  //public METHods
  public Session2 current() {
    if (entries == null) {
      return null;
    }
    return entries.elementAt(position);
  }

  public boolean addEntry(String sessionId, String userId, Timestamp timestamp,
                          String callback, Timestamp startTime, String status,
                          String memo, String data) throws SQLException {
    // addEntry appends only after saveEntry succeeds. The list exists only once loadWhere or
    // loadAll has run.
    Session2 theSession = new Session2(connection);
    if (theSession.saveEntry(sessionId, userId, timestamp, callback, startTime,
                     status, memo, data) == true) {
      entries.addElement(theSession);
      return true;
    }
    else {
      return false;
    }
  }

  public boolean next() {
    boolean result = false;
    if (entries == null) {
      result = false;
    }
    else {
      if (position < (entries.size() - 1)) {
        position++;
        result = true;
      }
      else {
        result = false;
      }
    }
    return result;
  }

  public int loadWhere(String whereClause) throws SQLException {
    Statement stmt = null;
    ResultSet rSet = null;
    Session2 theRecord = null;
    String query = StringDecoder.decode("");

    // The caller's clause is appended after a decoded fragment only when it has non-whitespace
    // text. A null clause throws on trim.
    if (whereClause.trim().length() > 0) {
      query = query + StringDecoder.decode("") +
          whereClause;
    }
    try {
      stmt = connection.createStatement();
      rSet = stmt.executeQuery(query);
      // Initial capacity is 100, growing by 100. Each load builds a fresh list, which discards
      // earlier entries, including ones added through addEntry.
      entries = new Vector<>(100, 100);
      while (rSet.next()) {
        theRecord = new Session2(connection);
        theRecord.load(rSet);
        entries.addElement(theRecord);
      }
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
        if (rSet != null) {
          rSet.close();
        }
      }
      catch (SQLException ignore) {
      }
    }
    position = 0;
    return entries.size();
  }

  public boolean previous() {
    boolean result = false;
    if (entries == null) {
      result = false;
    }
    else {
      // At position 0 the cursor cannot go back, so previous returns false and leaves the position
      // at 0.
      if (position > 0) {
        position--;
        result = true;
      }
      else {
        result = false;
      }
    }
    return result;
  }

  public boolean last() {
    boolean result = true;
    if (entries == null) {
      result = false;
    }
    else {
      position = entries.size() - 1;
    }
    return result;
  }

  public boolean first() {
    boolean result = false;
    if (entries == null) {
      result = false;
    }
    else {
      position = 0;
      result = true;
    }
    return result;
  }

  public int size() {
    if (entries == null) {
      return -1;
    }
    else {
      return entries.size();
    }
  }

  public int loadAll() throws SQLException {
    return loadWhere("");
  }

  // protected data members of this class
  protected Vector<Session2> entries;
  protected int position;
  protected Connection connection;

  public EntryCursor2(Connection conn) {
    connection = conn;
  }
}
