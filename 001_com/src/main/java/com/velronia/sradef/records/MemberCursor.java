/*
 * Caches the LinkBuilder objects produced by a query and navigates them through a shared position
 * index. After loadWhere or loadAll fills the list and sets the position to 0, current returns the
 * LinkBuilder there, and first, last, next and previous move the position within bounds. add saves
 * a new LinkBuilder through its saveEntry and appends it on success. The list is untyped, so
 * current casts each element back to LinkBuilder.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class MemberCursor {
  protected final boolean enabled = true;

  public MemberCursor(Connection conn) {
    connection = conn;
  }

  //public METHods
  public LinkBuilder current() {
    if (items == null) {
      return null;
    }
    return (LinkBuilder) items.elementAt(position);
  }

  public boolean add(String folderId, Integer serviceId, String index,
                     Integer status, String backup, String saveTime) throws
      SQLException {
    LinkBuilder aLinkBuilder = new LinkBuilder(connection);
    if (aLinkBuilder.saveEntry(folderId, serviceId, index, status, backup, saveTime) ==
        true) {
      items.addElement(aLinkBuilder);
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
      // next advances only while a later element exists, so its false return can end a while
      // (next()) loop at the last row.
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
    LinkBuilder theRecord = null;
    String query = StringDecoder.decode("");

    // Only a clause with visible text is appended, so loadAll, which passes an empty string, gets
    // the unfiltered query.
    if (whereClause.trim().length() > 0) {
      query = query + StringDecoder.decode("") +
          whereClause;
    }
    try {
      stmt = connection.createStatement();
      rSet = stmt.executeQuery(query);
      items = new Vector(100, 100);
      while (rSet.next()) {
        theRecord = new LinkBuilder(connection);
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
    // The position returns to the first row after every load, so an index from the previous list
    // never carries over to the new one.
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
    if (items == null) {
      // -1 means no load has happened yet; an empty result gives 0.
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
}
