/*
 * Adds access helpers to SiteAdminList: loaders that delegate to loadWhere, indexed and current
 * row access, and a fetch that detaches all loaded rows.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.SQLException;

public class SiteAdminList2 extends SiteAdminList {
  public SiteAdminList2(Connection conn) {
    super(conn);
  }

  public void fetch() {
    // Clears the list's connection, then marks every loaded ExSITEADMIN row read-only; nothing
    // happens to rows when none are loaded.
    connection = null;
    if (rows == null) {
      return;
    }
    for (int i = 0; i < rows.size(); i++) {
      ( (ExSITEADMIN) rows.elementAt(i)).
          setReadOnly();
    }
    return;
  }

  public ExSITEADMIN getGroup(int index) {
    if (rows == null) {
      return null;
    }
    else {
      // getFirst relies on this, so on an empty but non-null rows collection the elementAt call
      // fails rather than returning null.
      return (ExSITEADMIN) rows.elementAt(index);
    }
  }

  public int load(String siteFilter) throws SQLException {
    return loadWhere(siteFilter);
  }

  public int fetch(String whereClause) throws SQLException {
    return loadWhere(whereClause);
  }

  public ExSITEADMIN getFirst() {
    return getGroup(0);
  }

  public ExSITEADMIN getCurrent() {
    return current();
  }

  public int size() {
    return count();
  }
}
