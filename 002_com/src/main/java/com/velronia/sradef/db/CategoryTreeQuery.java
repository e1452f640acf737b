/*
 * Thin wrapper over MapCategoryList. query and load both pass the where clause straight to
 * loadWhere and return its result, and getRow returns the current ExMAPCATEGORY row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
****************************************************************************
Purpose
  Cursor to handle Records
*/

// =======================================================
public class CategoryTreeQuery extends MapCategoryList
// =======================================================
{
  public CategoryTreeQuery( Connection conn )
  {
    super(conn);
  }

  public int query( String whereClause ) throws SQLException
  {
    return loadWhere(whereClause);
  }

  public int load( String whereClause ) throws SQLException
  {
    return loadWhere(whereClause);
  }

  public ExMAPCATEGORY getRow()
  {
    return current();
  }
}
