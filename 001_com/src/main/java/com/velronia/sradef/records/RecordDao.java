/*
 * Reads and writes one record row over JDBC. Each statement is built once by its build method and
 * cached in a field. The eleven record fields are bound by position 1 to 11 in the same order for
 * insert and update, and fillFrom copies a result row back into the fields. Every database method
 * returns false without touching the database when the object was built without a connection or
 * the connection is null. sequence holds the row key and priority holds the key the row was last
 * loaded or saved under, which update uses to find the row.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

// =======================================================
public class RecordDao extends Record2
// =======================================================
{
  /**
   * Each stays null until its first use, when the matching build method fills it; later calls
   * reuse the cached text.
   */
  protected String selectSql = null;
  protected String insertSql = null;
  protected String updateSql = null;
  protected String deleteSql = null;

  protected Connection connection = null;
  /**
   * True unless the connection constructor ran, and every database method checks it first.
   */
  protected boolean offline = true;

  protected boolean persisted = false;

  // ---------------------------------------
  public RecordDao()
  // ---------------------------------------
  {
    // Leaves offline true, so insert, update, delete and loadById on such an object all return
    // false.
    dirty = false;
  }
/**
****************************************************************************
Purpose
  Constructor
*/
// ---------------------------------------
  public RecordDao( Connection conn )
// ---------------------------------------
  {
    connection = conn;
    offline = false;
    dirty = false;
    persisted = false;
  }

/**
****************************************************************************
Purpose
  Return a  SQL statement for inserting new records
*/
// ---------------------------------------
  protected String buildInsertSql()
// ---------------------------------------
  {
    // The three decoded pieces are joined in order. The statement must take exactly the eleven
    // parameters that insert binds, in the same order.
    StringBuffer sqlBuffer = new StringBuffer(512);

    sqlBuffer.append(StringDecoder.decode(""));
    sqlBuffer.append(StringDecoder.decode(""));
    sqlBuffer.append(StringDecoder.decode(""));
    return sqlBuffer.toString();
  }

/**
****************************************************************************
Purpose
  Return a  SQL statement for updating records
*/
// ---------------------------------------
  protected String buildUpdateSql()
// ---------------------------------------
  {
    // The result must take the eleven field parameters followed by a twelfth for the key, matching
    // the bindings in update.
    StringBuffer sqlBuffer = new StringBuffer(512);

    sqlBuffer.append(StringDecoder.decode(""));
    sqlBuffer.append(StringDecoder.decode(""));
    sqlBuffer.append(StringDecoder.decode(""));
    return sqlBuffer.toString();
  }

  // ---------------------------------------
  @Override
  public boolean isDirty()
  // ---------------------------------------
  {
    return dirty;
  }

  // ---------------------------------------
  public boolean update() throws SQLException
  // ---------------------------------------
  {
    if (offline)
      return false;
    PreparedStatement ps = null;

    if (connection == null)
      return false;

    // The statement is built on the first call only and cached for later calls.
    if (updateSql == null) updateSql = this.buildUpdateSql();

    try {
      ps = connection.prepareStatement(updateSql);

      // Each nullable field is bound with setNull and its SQL type when null. Calling intValue on
      // a null Integer would throw a NullPointerException.
      if (comment == null)
        ps.setNull(1, Types.VARCHAR);
      else
        ps.setString(1, this.comment);

      if (title == null)
        ps.setNull(2, Types.VARCHAR);
      else
        ps.setString(2, this.title);

      if (description == null)
        ps.setNull(3, Types.VARCHAR);
      else
        ps.setString(3, this.description);

      if (name == null)
        ps.setNull(4, Types.VARCHAR);
      else
        ps.setString(4, this.name);

      // rank and version are Integer objects and are unboxed only after the null check.
      if (rank == null)
        ps.setNull(5, Types.INTEGER);
      else
        ps.setInt(5, this.rank.intValue());

      if (owner == null)
        ps.setNull(6, Types.VARCHAR);
      else
        ps.setString(6, this.owner);

      if (url == null)
        ps.setNull(7, Types.VARCHAR);
      else
        ps.setString(7, this.url);

      if (modifiedDate == null)
        ps.setNull(8, Types.TIMESTAMP);
      else
        ps.setTimestamp(8, this.modifiedDate);

      if (createdDate == null)
        ps.setNull(9, Types.TIMESTAMP);
      else
        ps.setTimestamp(9, this.createdDate);

      if (version == null)
        ps.setNull(10, Types.INTEGER);
      else
        ps.setInt(10, this.version.intValue());

      if (address == null)
        ps.setNull(11, Types.VARCHAR);
      else
        ps.setString(11, this.address);

      // the key parameter is bound from the previously stored priority
      if (sequence == null)
        ps.setNull(12, Types.INTEGER);
      else
        ps.setInt(12, this.priority.intValue());

      // The affected row count is not checked, so true is returned even when no row matched the
      // key.
      ps.executeUpdate();
      ps.close();
    }
    catch(SQLException e) {
      throw e;
    }
    finally {
      try {
        if (ps != null)
          ps.close();
      }
      catch(SQLException se) {}
    }

    // Once the update succeeds, the key used to find the row moves to the current sequence. For
    // example, a row loaded with key 7 has priority 7; if sequence is then set to 9, update looks
    // up row 7 and afterwards priority becomes 9.
    this.priority = this.sequence;
    this.persisted = true;
    dirty = false;
    return true;
  }

  // ---------------------------------------
  public boolean insert() throws SQLException
  // ---------------------------------------
  {
    if (offline)
      return false;
    PreparedStatement ps = null;

    if (connection == null)
      return false;

    try {
      // Auto-commit is switched off so the insert and the key read-back run in one transaction,
      // committed at the end or rolled back in the catch block.
      connection.setAutoCommit(false);

      if (insertSql == null) insertSql = this.buildInsertSql();
      ps = connection.prepareStatement(insertSql);

      if (comment == null)
        ps.setNull(1, Types.VARCHAR);
      else
        ps.setString(1, this.comment);

      if (title == null)
        ps.setNull(2, Types.VARCHAR);
      else
        ps.setString(2, this.title);

      if (description == null)
        ps.setNull(3, Types.VARCHAR);
      else
        ps.setString(3, this.description);

      if (name == null)
        ps.setNull(4, Types.VARCHAR);
      else
        ps.setString(4, this.name);

      if (rank == null)
        ps.setNull(5, Types.INTEGER);
      else
        ps.setInt(5, this.rank.intValue());

      if (owner == null)
        ps.setNull(6, Types.VARCHAR);
      else
        ps.setString(6, this.owner);

      if (url == null)
        ps.setNull(7, Types.VARCHAR);
      else
        ps.setString(7, this.url);

      if (modifiedDate == null)
        ps.setNull(8, Types.TIMESTAMP);
      else
        ps.setTimestamp(8, this.modifiedDate);

      if (createdDate == null)
        ps.setNull(9, Types.TIMESTAMP);
      else
        ps.setTimestamp(9, this.createdDate);

      if (version == null)
        ps.setNull(10, Types.INTEGER);
      else
        ps.setInt(10, this.version.intValue());

      if (address == null)
        ps.setNull(11, Types.VARCHAR);
      else
        ps.setString(11, this.address);

      // Binds the same eleven fields in the same positions as update, without the key parameter.
      ps.executeUpdate();
      ps.close();
      persisted = true;
      dirty = false;

      // read back the key of the inserted row
      Statement s;
      ResultSet rs;
      // The decoded query is expected to return the new row's key in the first column of its first
      // row.
      String sql = StringDecoder.decode("");
      s = connection.createStatement();
      rs = s.executeQuery(sql);

      // If the query returns no row, sequence keeps whatever value it had before.
      if(rs.next())
        this.sequence = new Integer(rs.getInt(1));

      rs.close();
      s.close();

      // Keeps priority equal to the new key, so a following update finds the row just inserted.
      priority = sequence;

      connection.commit();
      connection.setAutoCommit(true);
    }
    catch(SQLException e) {
      // Rolls back both the insert and the key read, restores auto-commit and rethrows the
      // original exception.
      connection.rollback();
      connection.setAutoCommit(true);
      throw e;
    }
    finally {
      try {
        if (ps != null)
          ps.close();
      }
      catch(SQLException se) {}
    }

    return true;
  }

  // ---------------------------------------
  public boolean delete() throws SQLException
  // ---------------------------------------
  {
    if (offline)
      return false;
    PreparedStatement ps = null;

    if (connection == null)
      return false;

    // delete binds the current sequence as its only parameter, not priority.
    if (deleteSql == null) deleteSql = this.buildDeleteSql();

    try {
      ps = connection.prepareStatement(deleteSql);

      if (sequence == null)
        ps.setNull(1, Types.INTEGER);
      else
        ps.setInt(1, this.sequence.intValue());

      ps.executeUpdate();
      ps.close();
      // Only persisted is cleared; the dirty flag and the field values are left as they were.
      persisted = false;
    }
    catch(SQLException e) {
      throw e;
    }
    finally {
      try {
        if (ps != null)
          ps.close();
      }
      catch(SQLException se) {}
    }

    return true;
  }

  // ---------------------------------------
  public boolean loadById( Integer id ) throws SQLException
  // ---------------------------------------
  {
    if (offline)
      return false;
    PreparedStatement ps = null;
    ResultSet rs = null;
    boolean result = false;

    if (connection == null)
      return false;

    if (selectSql == null) selectSql = this.buildSelectSql();

    try {
      ps = connection.prepareStatement(selectSql);

      // A null id is bound as SQL NULL instead of being unboxed.
      if (id == null)
        ps.setNull(1, Types.INTEGER);
      else
        ps.setInt(1, id.intValue());

      rs = ps.executeQuery();

      // Only the first row is read; result stays false when the query returns nothing.
      if (rs.next()) {
        result = true;
        this.fillFrom(rs);
      }
    }
    catch(SQLException e) {
      // A failed query clears both flags before the exception leaves the method.
      persisted = false;
      dirty = false;
      throw e;
    }
    finally {
      try {
        if (rs != null)
          rs.close();

        if (ps != null)
          ps.close();
      }
      catch(SQLException se) {}
    }

    // Reached after any query that did not throw, including one that found no row; the return
    // value tells whether a row was loaded.
    persisted = true;
    dirty = false;
    return result;
  }

  // ---------------------------------------
  protected String buildSelectSql()
  // ---------------------------------------
  {
    // The built statement must take exactly one parameter, the id bound in loadById.
    StringBuffer sqlBuffer = new StringBuffer(512);

    sqlBuffer.append(StringDecoder.decode(""));
    sqlBuffer.append(StringDecoder.decode(""));
    sqlBuffer.append(StringDecoder.decode(""));
    return sqlBuffer.toString();
  }

  // ---------------------------------------
  protected String buildDeleteSql()
  // ---------------------------------------
  {
    // Two decoded pieces make a statement with one parameter, the key bound in delete.
    StringBuffer sqlBuffer = new StringBuffer(512);

    sqlBuffer.append(StringDecoder.decode(""));
    sqlBuffer.append(StringDecoder.decode(""));
    return sqlBuffer.toString();
  }

  /**
  ****************************************************************************
  Purpose
    Fill this record from the current row of a ResultSet
  */
  // ---------------------------------------
  public void fillFrom(ResultSet rs) throws SQLException
  // ---------------------------------------
  {
    // sequence and priority start equal, so a following update finds this same row. getInt returns
    // 0 for an SQL NULL, so sequence, rank and version become 0 rather than null after a load,
    // while string and timestamp columns may stay null. The flags are not changed here; loadById
    // sets them afterwards.
    this.sequence = new Integer(rs.getInt(StringDecoder.decode("")));
    this.priority = this.sequence;
    this.comment = rs.getString(StringDecoder.decode(""));
    this.title = rs.getString(StringDecoder.decode(""));
    this.description = rs.getString(StringDecoder.decode(""));
    this.name = rs.getString(StringDecoder.decode(""));
    this.rank = new Integer(rs.getInt(StringDecoder.decode("")));
    this.owner = rs.getString(StringDecoder.decode(""));
    this.url = rs.getString(StringDecoder.decode(""));
    this.modifiedDate = rs.getTimestamp(StringDecoder.decode(""));
    this.createdDate = rs.getTimestamp(StringDecoder.decode(""));
    this.version = new Integer(rs.getInt(StringDecoder.decode("")));
    this.address = rs.getString(StringDecoder.decode(""));
  }

  // ---------------------------------------
  public boolean insertValues( String e1, String e2, String e3, String e4, Integer e5, String e6, String e7, java.sql.Timestamp e8, java.sql.Timestamp e9, Integer e10, String e11 ) throws SQLException
  // ---------------------------------------
  {
    // e1 to e11 land in binding positions 1 to 11 of insert, in order. sequence is not set here
    // and comes from the key read back by insert.
    this.comment = e1;
    this.title = e2;
    this.description = e3;
    this.name = e4;
    this.rank = e5;
    this.owner = e6;
    this.url = e7;
    this.modifiedDate = e8;
    this.createdDate = e9;
    this.version = e10;
    this.address = e11;

    return this.insert();
  }

  // ---------------------------------------
  public boolean isPersisted()
  // ---------------------------------------
  {
    return persisted;
  }
}
