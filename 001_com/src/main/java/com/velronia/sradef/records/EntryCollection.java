/*
 * Runs one query built around a caller-supplied filter and turns each result row into a Session2
 * filled by fillFrom. The Session2 objects go into the inherited entries vector. The cursor
 * position is reset to the first entry and the number of rows loaded is returned.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

/**
****************************************************************************
Purpose
  Records collection
*/

// ========================================================
public class EntryCollection extends EntryCursor2
// ========================================================
{
  // ---------------------------------------
  public EntryCollection( Connection conn )
  // ---------------------------------------
  {
    super(conn);
  }

  // ---------------------------------------
  public int loadRecords( String filter ) throws SQLException
  // ---------------------------------------
  {
    Statement s = null;
    ResultSet rs = null;

    // The filter text is joined straight into the statement text between two decoded pieces, so it
    // becomes part of the SQL rather than a bound parameter.
    String sql =
      StringDecoder.decode("") +
      filter +
      "";

    try {
      s = connection.createStatement();
      rs = s.executeQuery(sql);

      // Each call replaces the previous vector, so earlier entries are dropped; if reading fails
      // partway, entries keeps the rows read so far.
      entries = new Vector(100, 100);

      while (rs.next()) {
        Session2 e = new Session2(connection);
        e.fillFrom(rs);
        entries.addElement(e);
      }
    }
    catch(SQLException e) {
      // Rethrown as is, after the finally block has closed the statement and result set.
      throw e;
    }
    finally {
      try {
        if (s != null)
          s.close();

        if (rs != null)
          rs.close();
      }
      catch(SQLException se) {}
    }

    // Reached only when no exception was thrown; an empty result gives position 0 and a return of
    // 0.
    position = 0;
    return entries.size();
  }
}
