package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * Loads, inserts, updates and deletes a single row by its id.
 */

public class RecordStore extends com.velronia.sradef.records.RecordBase {
  protected java.lang.String selectSql,updateSql, deleteSql,insertSql;
  protected java.sql.Connection connection;
  protected boolean readOnly, saved;


  public boolean isSaved(){return saved;}



  /**
   * Load the row from database using its id.
   */
  public boolean loadById(java.lang.Integer id) throws java.sql.SQLException{
    if(readOnly) return false;
    PreparedStatement prepStmt = null;
    ResultSet rs = null;
    boolean loaded = false;
    if(connection == null) return false;
    if(selectSql == null)
      selectSql = buildSelectSql();
    try{
      prepStmt = connection.prepareStatement(selectSql);
      if(id == null){
        prepStmt.setNull(1, Types.INTEGER);
      }else{
        prepStmt.setInt(1, id.intValue());
      }
      rs = prepStmt.executeQuery();
      if(rs.next()){
        populateFrom(rs);
        loaded = true;
      }

    }catch(java.sql.SQLException sqle){
      saved = false;
      modified = false;
      throw sqle;
    }finally{
      try{
        if(rs != null) rs.close();
        if(prepStmt != null) prepStmt.close();
      }catch(SQLException sqle){
      }
    }
    saved = true;      // because we just loaded the record.
    modified = false;  // because we just loaded the record.
    return loaded;
  }

  public boolean update() throws java.sql.SQLException{
    if(readOnly) return false;
    PreparedStatement prepStmt = null;
    if(connection == null) return false;
    if(updateSql == null)
      updateSql = buildUpdateSql();
    try{
      // Now execute the update
      prepStmt = connection.prepareStatement(updateSql);
if(this.key == null){prepStmt.setNull(1, Types.VARCHAR);}else{prepStmt.setString(1, this.key);}
if(this.adminEmail == null){prepStmt.setNull(2, Types.VARCHAR);}else{prepStmt.setString(2, this.adminEmail);}
if(this.interval == null){prepStmt.setNull(3, Types.TIMESTAMP);}else{prepStmt.setTimestamp(3, this.interval);}
// the row is matched by the identity value it was last saved with
if(this.id == null){prepStmt.setNull(4, Types.INTEGER);}else{prepStmt.setInt(4, this.lastId.intValue());}
      prepStmt.executeUpdate();
      prepStmt.close();
      lastId = id;     // successfully updated reset the last saved identity value
      saved = true;
      modified = false;
      return true;
    }catch(java.sql.SQLException sqle){
      throw sqle;
    }finally{
      try{
        if(prepStmt != null) prepStmt.close();
      }catch(SQLException sqle){
      }
    }
  }


  /**
   * Populates the record from supplied resultset
   * @param rs result set contiaining the searched record.
   * @exception SQLException if SQL error occurs.
   */
  public void populateFrom(java.sql.ResultSet rs) throws java.sql.SQLException{
    id = new Integer(rs.getInt(StringDecoder.decode("")));
    lastId = id;
    key = rs.getString(StringDecoder.decode(""));
    adminEmail = rs.getString(StringDecoder.decode(""));
    interval = rs.getTimestamp(StringDecoder.decode(""));
  }

  protected java.lang.String buildUpdateSql(){
    StringBuffer stmt = new StringBuffer(512);
    stmt.append(StringDecoder.decode(""));
    stmt.append(StringDecoder.decode(""));
    stmt.append(StringDecoder.decode(""));
    return stmt.toString();
  }

  protected java.lang.String buildDeleteSql(){
    StringBuffer stmt = new StringBuffer(512);
    stmt.append(StringDecoder.decode(""));
    stmt.append(StringDecoder.decode(""));
    return stmt.toString();
  }

  public RecordStore(){
    updateSql = deleteSql = insertSql = null;
    connection = null;
    readOnly = true;
    modified = saved= false;

  }

  protected java.lang.String buildSelectSql(){
    StringBuffer stmt = new StringBuffer(512);
    stmt.append(StringDecoder.decode(""));
    stmt.append(StringDecoder.decode(""));
    stmt.append(StringDecoder.decode(""));
    return stmt.toString();
  }

  protected java.lang.String buildInsertSql(){
    StringBuffer stmt = new StringBuffer(512);
    stmt.append(StringDecoder.decode(""));
    stmt.append(StringDecoder.decode(""));
    stmt.append(StringDecoder.decode(""));
    return stmt.toString();
  }

  public boolean setAndSave(String key, String adminEmail, Timestamp interval) throws SQLException{
    this.key = key;
    this.adminEmail = adminEmail;
    this.interval = interval;
    return save();
  }

  /**
   * Constructor to specify database connection
   * @param connection JDBC Connection object
   */
  public RecordStore(Connection connection){
    updateSql = deleteSql = insertSql = null;
    this.connection = connection;
    readOnly = false;
    modified = saved = false;
  }

  public boolean delete() throws SQLException{
    if(readOnly) return false;
    PreparedStatement prepStmt = null;
    if(connection == null) return false;

    if(deleteSql == null)
      deleteSql = buildDeleteSql();
    try{
      // Now delete the record anme..
      prepStmt = connection.prepareStatement(deleteSql);
      if(this.id == null){prepStmt.setNull(1, Types.INTEGER);}else{prepStmt.setInt(1, this.id.intValue());}
      prepStmt.executeUpdate();
      prepStmt.close();
      saved = false;
      return true;
    }catch(SQLException sqle){
      throw sqle;
    }finally{
      try{
        if(prepStmt != null) prepStmt.close();
      }catch(SQLException sqle){
      }
    }
  }

  /**
   * Insert a new record in the database
   * @return true if it is successfully added , false otherwise.
   * @exception SQLException if SQL error occurs.
   */
  public boolean save() throws SQLException{
    if(readOnly) return false;
    PreparedStatement prepStmt = null;
    if(connection == null) return false;

    // In case of exception we will release the connection immediatley
    try{
      connection.setAutoCommit(false);

      if(insertSql == null)
        insertSql = buildInsertSql();
      // Now execute the insert
      prepStmt = connection.prepareStatement(insertSql);
if(this.key == null){prepStmt.setNull(1, Types.VARCHAR);}else{prepStmt.setString(1, this.key);}
if(this.adminEmail == null){prepStmt.setNull(2, Types.VARCHAR);}else{prepStmt.setString(2, this.adminEmail);}
if(this.interval == null){prepStmt.setNull(3, Types.TIMESTAMP);}else{prepStmt.setTimestamp(3, this.interval);}
      prepStmt.executeUpdate();
      prepStmt.close();
      saved = true;
      modified = false;
      // Now get the identity value of the last added rec :
      String stmt = StringDecoder.decode("");
      Statement s;
      ResultSet rs = (s = connection.createStatement()).executeQuery(stmt);
      if(rs.next()) id = new Integer(rs.getInt(1));
      rs.close();
      s.close();
      // set the last saved value.
      lastId = id;
      connection.commit();
      connection.setAutoCommit(true);
    }catch(SQLException sqle){
      connection.rollback();
      connection.setAutoCommit(true);
      throw sqle;
    }finally{
      try{
        if(prepStmt != null) prepStmt.close();
      }catch(SQLException sqle){
      }
    }
    return true;
  }

    @Override
    public boolean isValid() {
        return modified;
    }
}
