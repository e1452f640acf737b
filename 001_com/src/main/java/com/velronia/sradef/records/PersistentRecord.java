/*
 * Maps one record (property, value, datatype, length, label, description and an integer id) to a
 * database row over JDBC. Each of load, insert, update and delete first checks the record: a
 * read-only record, or one with no connection, returns false and does no database work. The SQL
 * for each operation is built on first use by its build method and then kept in the matching
 * field. The saved and modified flags follow each operation, and persistedIid holds the id the row
 * was last read or written under, which update uses as its key.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

public class PersistentRecord extends RecordBase {

  /**
   * Cached statement text, null until the first update or delete builds it; never cleared, so
   * later calls reuse it.
   */
  protected String updateSql, deleteSql;
  protected boolean readOnly; // Whether this record can be modified
  protected Connection connection; // The connection to be used for database communication
  protected String insertSql = null;
  protected boolean saved; // Whether persisted or not
  protected String selectSql = null;

  /**
   * Joins three decoded fragments; insert binds six parameters in this order: property, value,
   * datatype, length, label, description.
   */
  protected String buildInsertSql() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    return sb.toString();
  }

  /**
   * A record built with a connection is writable and starts as neither saved nor modified.
   */
  public PersistentRecord(Connection connection) {
    this.updateSql = this.deleteSql = null;
    this.connection = connection;
    this.readOnly = false;
    this.modified = false;
    this.saved = false;
  }

  /**
   * With no connection and readOnly set, every load, insert, update and delete on this record
   * returns false without touching the database.
   */
  public PersistentRecord() {
    this.updateSql = this.deleteSql = null;
    this.connection = null;
    this.readOnly = true;
    this.modified = false;
    this.saved = false;
  }

  /**
   * The result takes the id as its only parameter, and its columns must carry the names that
   * populate reads.
   */
  protected String buildSelectSql() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    return sb.toString();
  }

  public boolean load(Integer id) throws SQLException {
    if (this.readOnly)
      return false;

    Connection connection = this.connection;
    if (connection == null)
      return false;

    boolean loaded = false;
    if (this.selectSql == null)
      this.selectSql = buildSelectSql();
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      preparedStatement = connection.prepareStatement(this.selectSql);

      // Parameterize the statement
      if (id == null)
        preparedStatement.setNull(1, Types.INTEGER);
      else
        preparedStatement.setInt(1, id.intValue());

      // populate object from the result
      resultSet = preparedStatement.executeQuery();
      // Only the first row is used; when no row matches, the fields keep their earlier values and
      // loaded stays false.
      if (resultSet.next()) {
        populate(resultSet);
        loaded = true;
      }
    }
    catch (SQLException sqle) {
      // Both flags are cleared before the exception is rethrown; the finally block still closes
      // the statement.
      saved = modified = false;
      throw sqle;
    }
    finally {
      // Errors while closing are swallowed so they do not hide the method's result or an exception
      // already thrown.
      try {
        // closing the Statement also closes the ResultSet
        if (resultSet != null)
          resultSet.close();
        if (preparedStatement != null)
          preparedStatement.close();
      }
      catch (SQLException sqle) {
      }
    }

    // Marked as saved even when no row was found
    saved = true;
    modified = false;

    // True only when a row was found and copied into the fields.
    return loaded;
  }

  public boolean isSaved() {
    return this.saved;
  }

  /**
   * Overwrites the six fields and then delegates to insert, so the fields keep the new values even
   * when insert returns false or throws.
   */
  public boolean create(String property, Integer value, String datatype, Integer length, String label, String description) throws SQLException {

    this.property = property;
    this.value = value;
    this.datatype = datatype;
    this.length = length;
    this.label = label;
    this.description = description;
    return insert();
  }

  protected String buildDeleteSql() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    return sb.toString();
  }

  @Override
  public boolean isModified() {
    return this.modified;
  }

  /**
   * Reads each column by name; getInt gives 0 for SQL NULL, so the three Integer fields are never
   * null after this call. persistedIid is set to the loaded id so that a later update targets this
   * row.
   */
  public void populate(ResultSet resultSet) throws SQLException {
    iid = new Integer(resultSet.getInt(StringDecoder.decode("")));
    persistedIid = iid;
    property = resultSet.getString(StringDecoder.decode(""));
    value = new Integer(resultSet.getInt(StringDecoder.decode("")));
    datatype = resultSet.getString(StringDecoder.decode(""));
    length = new Integer(resultSet.getInt(StringDecoder.decode("")));
    label = resultSet.getString(StringDecoder.decode(""));
    description = resultSet.getString(StringDecoder.decode(""));
  }

  /**
   * Must have seven placeholders: the six fields in the same order as insert, then the row key.
   */
  protected String buildUpdateSql() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    return sb.toString();
  }

  public boolean update() throws SQLException {
    if (this.readOnly)
      return false;

    Connection connection = this.connection;
    if (connection == null)
      return false;

    if (this.updateSql == null)
      this.updateSql = buildUpdateSql();

    // The row count from executeUpdate is not checked, so this stays true whenever no exception is
    // thrown, even if no row matched.
    boolean updated = true;
    PreparedStatement preparedStatement = null;
    try {
      preparedStatement = connection.prepareStatement(this.updateSql);

      if (property == null)
        preparedStatement.setNull(1, Types.VARCHAR);
      else
        preparedStatement.setString(1, property);

      if (value == null)
        preparedStatement.setNull(2, Types.INTEGER);
      else
        preparedStatement.setInt(2, value.intValue());

      if (datatype == null)
        preparedStatement.setNull(3, Types.VARCHAR);
      else
        preparedStatement.setString(3, datatype);

      if (length == null)
        preparedStatement.setNull(4, Types.INTEGER);
      else
        preparedStatement.setInt(4, length.intValue());

      if (label == null)
        preparedStatement.setNull(5, Types.VARCHAR);
      else
        preparedStatement.setString(5, label);

      if (description == null)
        preparedStatement.setNull(6, Types.VARCHAR);
      else
        preparedStatement.setString(6, description);

      // Cut over attribute to the id value of the current record
      if (iid == null)
        preparedStatement.setNull(7, Types.INTEGER);
      else
        preparedStatement.setInt(7, persistedIid.intValue());

      // Parameter 7 is NULL when iid is null; otherwise it is persistedIid, the id the row was
      // stored under, not the current iid.
      preparedStatement.executeUpdate();
      preparedStatement.close();
    }
    catch (SQLException sqle) {
      throw sqle;
    }
    finally {
      try {
        if (preparedStatement != null)
          preparedStatement.close();
      }
      catch (SQLException sqle) {
      }
    }

    // From here on, the current iid is the key that the next update binds.
    persistedIid = iid;
    this.saved = updated;
    this.modified = false;

    return updated;
  }

  /**
   * Binds the current iid as the only parameter. saved is cleared only after executeUpdate
   * succeeds, and true is returned whenever no exception is thrown.
   */
  public boolean delete() throws SQLException {
    if (this.readOnly)
      return false;

    Connection connection = this.connection;
    if (connection == null)
      return false;

    if (this.deleteSql == null)
      this.deleteSql = buildDeleteSql();

    boolean deleted = true;
    PreparedStatement preparedStatement = null;
    try {
      preparedStatement = connection.prepareStatement(this.deleteSql);

      // Parameterize the statement
      if (iid == null)
        preparedStatement.setNull(1, Types.INTEGER);
      else
        preparedStatement.setInt(1, iid.intValue());

      preparedStatement.executeUpdate();
      preparedStatement.close();
      this.saved = false;
    }
    catch (SQLException sqle) {
      throw sqle;
    }
    finally {
      try {
        if (preparedStatement != null)
          preparedStatement.close();
      }
      catch (SQLException sqle) {
      }
    }

    return deleted;
  }

  public boolean insert() throws SQLException {

    if (this.readOnly)
      return false;

    if (this.connection == null)
      return false;

    PreparedStatement preparedStatement = null;
    boolean inserted = true;
    Connection connection = this.connection;
    try {
      // With auto-commit off, the insert and the id query below run as one transaction; both the
      // commit path and the rollback path turn auto-commit back on.
      connection.setAutoCommit(false); // Turn on transaction mode

      // Generate the insert statement on demand
      if (this.insertSql == null)
        this.insertSql = buildInsertSql();

      preparedStatement = connection.prepareStatement(this.insertSql);

      if (property == null)
        preparedStatement.setNull(1, Types.VARCHAR);
      else
        preparedStatement.setString(1, property);

      if (value == null)
        preparedStatement.setNull(2, Types.INTEGER);
      else
        preparedStatement.setInt(2, value.intValue());

      if (datatype == null)
        preparedStatement.setNull(3, Types.VARCHAR);
      else
        preparedStatement.setString(3, datatype);

      if (length == null)
        preparedStatement.setNull(4, Types.INTEGER);
      else
        preparedStatement.setInt(4, length.intValue());

      if (label == null)
        preparedStatement.setNull(5, Types.VARCHAR);
      else
        preparedStatement.setString(5, label);

      if (description == null)
        preparedStatement.setNull(6, Types.VARCHAR);
      else
        preparedStatement.setString(6, description);

      preparedStatement.executeUpdate();

      preparedStatement.close();

      this.saved = inserted;

      this.modified = false;

      // Store the first column of the query's first row as the id
      String selectSql = StringDecoder.decode("");
      Statement statement;
      // The id is read with a plain Statement on the same connection; if the query returns no row,
      // iid keeps its previous value.
      ResultSet resultSet = (statement = connection.createStatement()).executeQuery(selectSql);
      if (resultSet.next()) {
        iid = new Integer(resultSet.getInt(1));
      }
      resultSet.close(); // Close the cursor
      statement.close();

      // Makes the new id the key that a later update binds.
      persistedIid = iid; // Populate cut-over attribute

      connection.commit();
      connection.setAutoCommit(true);
    }
    catch (SQLException sqle) {
      // Rolls back the inserted row along with the transaction before the exception is passed on
      // to the caller.
      connection.rollback();
      connection.setAutoCommit(true);
      // That's it, propagate to client
      throw sqle;
    }
    finally {
      try {
        if (preparedStatement != null)
          preparedStatement.close();
      }
      catch (SQLException sqle) {
      }
    }

    // Reached only when every step succeeded, so the result is always true here.
    return inserted;
  }

}
