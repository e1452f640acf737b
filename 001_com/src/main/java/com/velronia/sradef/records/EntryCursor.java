package com.velronia.sradef.records;

import java.sql.Connection;

/**
****************************************************************************
Purpose
  Cursor to handle Records
*/

// =======================================================
public class EntryCursor extends MemberCursor
// =======================================================
{
  public EntryCursor( Connection conn )
  {
    super(conn);
  }
}
