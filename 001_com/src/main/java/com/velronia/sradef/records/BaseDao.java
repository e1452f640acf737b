/*
 * Abstract base for objects that work over a JDBC connection, holding the connection, dirty and
 * closed flags and row counters, and leaving close, execute, save and update to subclasses. The
 * no-argument constructor leaves the connection null with ownsConnection true, while the
 * connection constructor stores the caller's connection and sets ownsConnection to false.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

/**
****************************************************************************
Purpose
  Abstract base for database-backed objects that hold a connection
  and state flags.
*/

// =======================================================
public abstract class BaseDao
// =======================================================
{
  /**
   * These three are static, so one value is shared by every instance of every subclass rather than
   * kept per object.
   */
  protected static String keyName = null;
  protected static String queryTemplate = null;
  protected static String sqlTemplate = null;

  /**
   * Both flags start false and are only read here, through isDirty and isClosed; subclasses are
   * the ones that change them.
   */
  protected boolean dirty = false;
  protected boolean closed = false;

  protected int rowCount;
  protected int position;

  protected int batchSize;
  protected int maxRows;

  /**
   * Stays null when the no-argument constructor is used.
   */
  protected Connection connection = null;
  protected String tableName;
  /**
   * True by default and cleared by the connection constructor, so a subclass can tell a supplied
   * connection apart from none.
   */
  protected boolean ownsConnection = true;

  // ---------------------------------------
  public BaseDao()
  // ---------------------------------------
  {
  }

  // ---------------------------------------
  public boolean isDirty()
  // ---------------------------------------
  {
    return dirty;
  }

  // ---------------------------------------
  public boolean isClosed()
  // ---------------------------------------
  {
    return closed;
  }

  // ---------------------------------------
  public BaseDao( Connection conn)
  // ---------------------------------------
  {
    connection = conn;
    ownsConnection = false;
    dirty = false;
    closed = false;
  }

  // ---------------------------------------
  public abstract void close();
  // ---------------------------------------

  // ---------------------------------------
  public abstract void execute() throws Exception;
  // ---------------------------------------

  // ---------------------------------------
  public abstract boolean save() throws Exception;
  // ---------------------------------------

  // ---------------------------------------
  public abstract boolean update() throws Exception;
  // ---------------------------------------
}
