package com.velronia.sradef.records;

import java.sql.Connection;

/**
****************************************************************************
Purpose
  Cursor to handle Records
*/

// =======================================================
public class EntryCursor extends com.velronia.sradef.db.MapCategoryList
// =======================================================
{
  public EntryCursor( Connection conn )
  {
    super(conn);
  }
}
