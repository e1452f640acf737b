/*
 * Loads the rows of a query into an in-memory list of PageRecord objects and moves a cursor
 * position over that list. loadWhere runs one statement on the shared connection, builds a
 * PageRecord from each row through its load method and sets the position to 0; loadAll is
 * loadWhere with no filter. current reads the element at the position, first, last, next and
 * previous move it, and add saves a new PageRecord and appends it. The navigation methods return
 * false while nothing is loaded.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class DbTable {
  protected final boolean enabled = true;

  //public METHods
  public PageRecord current() {
    if (items == null) {
      return null;
    }
    return (PageRecord) items.elementAt(position);
  }

  public boolean add(String assessmentId, String serviceCatalog,
                     String component,  String version,
                     Integer recordId, String category, String funing,
                     Timestamp createdAt, Timestamp updatedAt, Integer fact,
                     String label) throws SQLException {
    // The new record shares this table's connection and joins the list only when saveEntry reports
    // success. The list must already exist, and only loadWhere or loadAll creates it.
    PageRecord aPageRecord = new PageRecord(connection);
    if (aPageRecord.saveEntry(assessmentId, serviceCatalog, component, version,
                     recordId, category, funing, createdAt, updatedAt, fact,
                     label) == true) {
      items.addElement(aPageRecord);
      return true;
    }
    else {
      return false;
    }
  }

  public boolean next() {
    boolean result = false;
    if (items == null) {
      result = false;
    }
    else {
      // Stops at the last index: with 3 loaded rows and position 2, the test 2 < 2 fails and the
      // position stays put.
      if (position < (items.size() - 1)) {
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
    PageRecord theRecord = null;
    String query = StringDecoder.decode("");

    // A blank or whitespace-only clause adds nothing, so loadWhere("  ") runs the same query as
    // loadAll. whereClause must not be null because trim is called on it.
    if (whereClause.trim().length() > 0) {
      query = query + StringDecoder.decode("") +
          whereClause;
    }
    try {
      stmt = connection.createStatement();
      rSet = stmt.executeQuery(query);
      items = new Vector(100, 100);
      while (rSet.next()) {
        theRecord = new PageRecord(connection);
        theRecord.load(rSet);
        items.addElement(theRecord);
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
    return items.size();
  }

  public boolean previous() {
    boolean result = false;
    if (items == null) {
      result = false;
    }
    else {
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
    if (items == null) {
      result = false;
    }
    else {
      position = items.size() - 1;
    }
    return result;
  }

  public boolean first() {
    boolean result = false;
    if (items == null) {
      result = false;
    }
    else {
      position = 0;
      result = true;
    }
    return result;
  }

  public int size() {
    // -1 means nothing has been loaded yet, which sets it apart from 0 for a query that matched no
    // rows.
    if (items == null) {
      return -1;
    }
    else {
      return items.size();
    }
  }

  public int loadAll() throws SQLException {
    return loadWhere("");
  }

  // protected data members of this class
  protected Vector items;
  protected int position;
  protected Connection connection;

  public DbTable(Connection conn) {
    connection = conn;
  }
}
