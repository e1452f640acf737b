/*
 * Maps one database row onto fields inherited from TrackedValues2 and writes them back through
 * prepared statements. load copies a row's columns into the fields and stores the integer key in
 * both version and orderNo. findById selects by that key and delegates to load, delete removes by
 * it, and save and insert bind the five data fields in a fixed parameter order. Each SQL text is
 * built once by its build method and kept in a field for later calls. A record made without a
 * connection is read-only, and every database method then returns false without touching the
 * database.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class EntryRecord extends TrackedValues2 {
  // protected data members of this class
  protected Connection connection;
  protected boolean readOnly;
  protected boolean saved;
  /**
   * The SQL texts are cached after first use; null means the matching build method has not run
   * yet.
   */
  protected String updateSql;
  protected String deleteSql;
  protected String insertSql;
  protected String selectSql = null;

  protected String buildInsertSql() {
    StringBuffer newInsert = new StringBuffer(512);
    newInsert.append(StringDecoder.decode(""));
    newInsert.append(StringDecoder.decode(""));
    newInsert.append(StringDecoder.decode(""));
    return newInsert.toString();
  }

  public void load(ResultSet values) throws SQLException {
    // The same key fills version and orderNo, so the two are equal after a load.
    version = new Integer(values.getInt(StringDecoder.decode("")));
    orderNo = version;
    title = values.getString(StringDecoder.decode(""));
    label = values.getString(StringDecoder.decode(""));
    description = values.getString(StringDecoder.decode(""));
    recordId = new Integer(values.getInt(StringDecoder.decode("")));
    timestamp = values.getTimestamp(StringDecoder.decode(""));
  }

  protected String buildDeleteSql() {
    StringBuffer newDelete = new StringBuffer(512);
    newDelete.append(StringDecoder.decode(""));
    newDelete.append(StringDecoder.decode(""));
    return newDelete.toString();
  }

  public boolean delete() throws SQLException {
    PreparedStatement psDelete = null;
    if (readOnly) {
      return false;
    }
    if (connection == null) {
      return false;
    }
    if (deleteSql == null) {
      deleteSql = buildDeleteSql();
    }
    try {
      psDelete = connection.prepareStatement(deleteSql);
      // A null version is bound as SQL NULL instead of being unboxed, which would throw.
      if (version == null) {
        psDelete.setNull(1, java.sql.Types.INTEGER);
      }
      else {
        psDelete.setInt(1, version.intValue());
      }
      psDelete.executeUpdate();
      psDelete.close();
      // After the delete this object no longer reflects a stored row, so isSaved turns false; the
      // field values themselves are kept.
      saved = false;
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      try {
        if (psDelete != null) {
          psDelete.close();
        }
      }
      catch (SQLException ignore) {
      }
    }
    return true;
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  protected String buildSelectSql() {
    StringBuffer newSelect = new StringBuffer(512);
    newSelect.append(StringDecoder.decode(""));
    newSelect.append(StringDecoder.decode(""));
    newSelect.append(StringDecoder.decode(""));
    return newSelect.toString();
  }

  public boolean findById(Integer version) throws SQLException {
    PreparedStatement psSelect = null;
    ResultSet rs = null;
    boolean result = false;
    if (readOnly) {
      return false;
    }
    if (connection == null) {
      return false;
    }
    if (selectSql == null) {
      selectSql = buildSelectSql();
    }
    try {
      psSelect = connection.prepareStatement(selectSql);
      if (version == null) {
        psSelect.setNull(1, java.sql.Types.INTEGER);
      }
      else {
        psSelect.setInt(1, version.intValue());
      }
      rs = psSelect.executeQuery();
      // Only the first matching row is loaded. When nothing matches, the fields stay unchanged and
      // the method returns false.
      if (rs.next()) {
        load(rs);
        result = true;
      }
    }
    catch (SQLException e) {
      // A failed query marks the record neither saved nor dirty before the exception is passed on.
      saved = false;
      dirty = false;
      throw e;
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (psSelect != null) {
          psSelect.close();
        }
      }
      catch (SQLException ignore) {
      }
    }
    // Reached whether or not a row matched, so saved becomes true and dirty false even when
    // findById returns false.
    saved = true;
    dirty = false;
    return result;
  }

  protected String buildUpdateSql() {
    StringBuffer newUpdate = new StringBuffer(512);
    newUpdate.append(StringDecoder.decode(""));
    newUpdate.append(StringDecoder.decode(""));
    newUpdate.append(StringDecoder.decode(""));
    return newUpdate.toString();
  }

  /**
   * saveEntry overwrites the five data fields, putting theVersion into recordId rather than
   * version, and then delegates to save.
   */
  public boolean saveEntry(String theTitle, String theLabel, String theDescription,
                        Integer theVersion, Timestamp theTimestamp) throws
      SQLException {
    title = theTitle;
    label = theLabel;
    description = theDescription;
    recordId = theVersion;
    timestamp = theTimestamp;
    return this.save();
  }

  public boolean save() throws SQLException {
    PreparedStatement psUpdate = null;
    if (readOnly) {
      return false;
    }
    if (connection == null) {
      return false;
    }
    try {
      // Auto-commit is turned off so the update and the follow-up key read commit or roll back
      // together. Both exit paths turn auto-commit back on.
      connection.setAutoCommit(false);
      if (updateSql == null) {
        updateSql = buildUpdateSql();
      }
      psUpdate = connection.prepareStatement(updateSql);
      // Parameters 1 to 5 are title, label, description, recordId and timestamp. Nulls are bound
      // as typed SQL NULL so the driver knows each column type.
      if (title == null) {
        psUpdate.setNull(1, java.sql.Types.VARCHAR);
      }
      else {
        psUpdate.setString(1, title);
      }
      if (label == null) {
        psUpdate.setNull(2, java.sql.Types.VARCHAR);
      }
      else {
        psUpdate.setString(2, label);
      }
      if (description == null) {
        psUpdate.setNull(3, java.sql.Types.VARCHAR);
      }
      else {
        psUpdate.setString(3, description);
      }
      if (recordId == null) {
        psUpdate.setNull(4, java.sql.Types.INTEGER);
      }
      else {
        psUpdate.setInt(4, recordId.intValue());
      }
      if (timestamp == null) {
        psUpdate.setNull(5, java.sql.Types.TIMESTAMP);
      }
      else {
        psUpdate.setTimestamp(5, timestamp);
      }
      psUpdate.executeUpdate();
      psUpdate.close();
      saved = true;
      dirty = false;
      // read back the generated id
      String query = StringDecoder.decode("");
      Statement stmt = connection.createStatement();
      ResultSet rs = stmt.executeQuery(query);
      if (rs.next()) {
        version = new Integer(rs.getInt(1));
      }
      rs.close();
      stmt.close();
      orderNo = version;
      connection.commit();
      connection.setAutoCommit(true);
    }
    catch (SQLException e) {
      // Rollback undoes the update when any step before commit fails; auto-commit is then restored
      // and the exception rethrown.
      connection.rollback();
      connection.setAutoCommit(true);
      throw e;
    }
    finally {
      try {
        if (psUpdate != null) {
          psUpdate.close();
        }
      }
      catch (SQLException ignore) {
      }
    }
    return true;
  }

  public boolean insert() throws SQLException {
    PreparedStatement psInsert = null;
    if (readOnly) {
      return false;
    }
    if (connection == null) {
      return false;
    }
    if (insertSql == null) {
      insertSql = buildInsertSql();
    }
    try {
      // insert binds the same five fields as save plus the key as a sixth parameter, but runs
      // without a transaction or a key read-back.
      psInsert = connection.prepareStatement(insertSql);
      if (title == null) {
        psInsert.setNull(1, java.sql.Types.VARCHAR);
      }
      else {
        psInsert.setString(1, title);
      }
      if (label == null) {
        psInsert.setNull(2, java.sql.Types.VARCHAR);
      }
      else {
        psInsert.setString(2, label);
      }
      if (description == null) {
        psInsert.setNull(3, java.sql.Types.VARCHAR);
      }
      else {
        psInsert.setString(3, description);
      }
      if (recordId == null) {
        psInsert.setNull(4, java.sql.Types.INTEGER);
      }
      else {
        psInsert.setInt(4, recordId.intValue());
      }
      if (timestamp == null) {
        psInsert.setNull(5, java.sql.Types.TIMESTAMP);
      }
      else {
        psInsert.setTimestamp(5, timestamp);
      }
      if (version == null) {
        psInsert.setNull(6, java.sql.Types.INTEGER);
      }
      else {
        psInsert.setInt(6, orderNo.intValue());
      }
      psInsert.executeUpdate();
      psInsert.close();
      orderNo = version;
      saved = true;
      dirty = false;
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      try {
        if (psInsert != null) {
          psInsert.close();
        }
      }
      catch (SQLException ignore) {
      }
    }
    return true;
  }

  public boolean isSaved() {
    return saved;
  }

  public EntryRecord(Connection conn) {
    updateSql = null;
    insertSql = null;
    deleteSql = null;
    connection = conn;
    // With a connection the record may write; dirty and saved stay false until a load, save or
    // insert.
    readOnly = false;
    dirty = false;
    saved = false;
  }

  public EntryRecord() {
    updateSql = null;
    insertSql = null;
    deleteSql = null;
    connection = null;
    // Without a connection the record is read-only, so findById, save, insert and delete all
    // return false at once.
    readOnly = true;
    dirty = false;
    saved = false;
  }
}
