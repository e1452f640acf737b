package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Holds a list of RecordFinder rows loaded from the database and a cursor to move through them.
 */
public class RecordList2{
  protected int position;
  protected final boolean active=true;
  protected Connection connection;
  protected Vector rows;



  public RecordList2(Connection connection) {
    this.connection = connection;
  }


  /**
   * Positions the pointer to the last row of table.
   * @return true if successful, false otherwise
   */
  public boolean last(){
    if(rows == null) return false;
    position = rows.size() - 1;
    return true;
  }


  /**
   * Moves current position to next record. 
   * @return true if it successfully move to next row, false otherwise
   */
  public boolean next(){
    if(rows == null) return false;
    if( position < rows.size() - 1){
      position = position +1;
      return true;
    }else{
      return false;
    }
  }


  
  /**
   * Returns the # of rows in this list 
   * @return Count of records in the list.
   */
  public int getRowCount(){
    if(rows == null) return -1;
    return rows.size();
  }



  /**
   * Add a new record2 to this list
   * @param name name of the record2
   * @param address address of the record2
   * @param comment comment associated with this record2
   * @param version version of this record2
   * @param createdDate date create of this record2
   * @return true if the record was saved and added, false otherwise
   * @exception NullPointerException if the current has not been initialized
   */
  public boolean addRecord(String name, String address, String comment, Integer version, java.sql.Timestamp createdDate) throws SQLException{
    RecordFinder record = new RecordFinder(connection);
    if (record.saveNew(name, address, comment, version, createdDate)){
      rows.addElement(record);
      return true;
    }else{
      return false;
    }
  }

  

  /**
   * Reposition the pointer to first row.
   * @return true if successful, false otherwise
   */
  public boolean first(){
    if(rows == null) return false;
    position = 0;
    return true;
  }

  /**
   * Reposition the pointer to previous row in the list of records.
   * @return true if successful, false otherwise
   */
  public boolean previous(){
    if(rows == null) return false;
    if( position > 0){
      position = position - 1;
      return true;
    }else{
      return false;
    }
  }



  /**
   * Returs the current row cursor is point at.
   * @return this will return the current active row
   */
  public RecordFinder getCurrent(){
    if(rows == null) return null;
    return (RecordFinder) rows.elementAt(position);
  }


  /**
   * Loads the predefined records into the list
   * @param indexName Certain query with which to specify the desired elements
   * @exception SQLException if SQL error occurs.
   * @return # of elements loaded
   */
  public int loadRecords(String indexName) throws SQLException{
   Statement statement = null;
   ResultSet rs = null;
   String sql = StringDecoder.decode("");
   if(indexName.trim().length() > 0){
	   sql = sql + StringDecoder.decode("") +indexName;
   }

   try  {
     statement = connection.createStatement();
     rs = statement.executeQuery(sql);
     RecordFinder record;
     rows = new Vector(100, 100);
     while(rs.next()){
       record = new RecordFinder(connection);
       record.readFrom(rs);
       rows.addElement(record);
     }
   }catch (SQLException sqle){
     throw sqle;
   }finally{
     try{
       if(statement != null) statement.close();
       if(rs != null) rs.close();
     }catch(SQLException sqle){
     }
   }
   position = 0;
   return rows.size();
  }


  /**
   * Loads the all the records into the list.
   * @return # of elements loaded
   * @exception SQLException if SQL error occurs.
   */
  public int loadAll() throws SQLException{
    return loadRecords("");
  }

}
