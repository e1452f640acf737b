/*
 * Loads ExACCESS_LOG rows through JDBC into an in-memory Vector and walks them with a cursor
 * index. queryForInt or loadAll replaces the rows and resets the cursor to 0. moveToFirst,
 * moveToLast, advance and moveToPrevious move the cursor, and nextLog reads the row under it
 * without moving. Until a load or addRecord creates the rows, the cursor methods return false,
 * size returns -1 and nextLog returns null.
 */
package com.velronia.wefmanager.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class DaoBase {
	protected final boolean alwaysTrue = true;
	protected Connection connection = null;
	protected Vector<ExACCESS_LOG> 	rows = null;
	protected int position;
	
	public DaoBase(Connection connection) {
		this.connection = connection;
	}
	
	/**
	 * Despite the name it returns the number of rows loaded, not a value read from the result. A
	 * blank where adds no clause; a null where throws NullPointerException.
	 */
	public int queryForInt (String where) throws SQLException{	        
        Statement stmt = null;
        ResultSet rs = null;		
					
        String sql = StringDecoder.decode("");
        if (where.trim().length()>0) 
        	sql += StringDecoder.decode("") + where; //$NON-NLS-1$
        
		try{
       		stmt = this.connection.createStatement();
			rs = stmt.executeQuery(sql);
			// Each call discards the previous rows; the Vector starts at capacity 100 and grows by
			// 100.
			this.rows = new Vector<ExACCESS_LOG>(100,100);
			while (rs.next()){
				ExACCESS_LOG tmp = new ExACCESS_LOG(this.connection);
				tmp.fillFromResultSet(rs);
				this.rows.addElement(tmp);
			}
		}catch (SQLException ex) {
			throw ex;

		} finally {
            try {
                if (stmt != null) {
                	stmt.close();
                }
                if (rs != null) {
                	rs.close();
                }
            } catch (SQLException ex) {
            }
		}		
		// The cursor is reset only when the query completes; an exception skips this and the
		// return.
		this.position = 0;
		return this.rows.size();			
	}	

	public boolean moveToLast() {
		if (this.rows == null)
			return false;
		
		// On an empty list this sets position to -1.
		this.position = this.rows.size()-1;
		return true;		
	}

	public int loadAll() throws SQLException{
		return this.queryForInt(""); //$NON-NLS-1$
	}

	public boolean moveToPrevious() {
		if (this.rows == null)
			return false;
		
	    if (this.position > 0){
	    	this.position --;
	    	return true;
	    }
	    return false;
	}
	    
	public boolean advance() {
		if (this.rows == null)
			return false;
		
	    // Stops at the last row and returns false rather than moving past it.
	    if (this.position < (this.rows.size()-1)){
	    	this.position ++;
	    	return true;
	    }		
		return false;
	}
	
	public int size(){
		if (this.rows == null)
			return -1;
		
		return this.rows.size();
	}

	public boolean addRecord(
			Integer recordId, Timestamp timestamp, String description, String opcode, String component, String correlationId,
	         String channel, String data, String message, String eventId, String eventType, String eventName, Integer levelCode,
	         String val, String val2, String val3, String val4, Integer eventKey, String machine ) throws SQLException {
		
		ExACCESS_LOG tmp = new ExACCESS_LOG(this.connection);	
		if (tmp.insert(	
				recordId, timestamp, description, opcode, component, correlationId, channel, data, message, 
				eventId, eventType, eventName, levelCode, val, val2, val3, val4, eventKey, machine)){
			// Appending does not move the cursor; rows is created here when nothing has been
			// loaded yet.
			if (this.rows == null)
				this.rows = new Vector<ExACCESS_LOG>(100,100);
			this.rows.addElement(tmp);
			return true;
		}
		return false;
	}
	
	public boolean moveToFirst(){
		if (this.rows == null)
			return false;
		
		this.position = 0;
		return true;
	}		
	
	public ExACCESS_LOG nextLog(){
		if (this.rows == null)
			return null;
		
		// Reads without advancing; on an empty list, or after moveToLast on one, the index is out
		// of range and elementAt throws.
		return this.rows.elementAt(this.position);
	}
}
