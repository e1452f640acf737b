/*
 * Maps one database row to the fields inherited from EventData and back, over a JDBC connection.
 * Statement text is built lazily from decoded fragments by the build methods and cached in the SQL
 * fields on first use. store copies its arguments into the fields and calls insert. insert and
 * updateRecord bind the same nineteen fields in the same order, findById loads a row through
 * readRow, and deleteRecord removes a row by id. The persisted and modified flags record whether
 * the fields match a stored row, and savedId holds the key the row was last loaded or stored
 * under.
 */
package com.velronia.wefmanager.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Each data operation returns false without touching the database when the object is detached or
 * has no connection, so callers must check the boolean result rather than wait for an exception.
 */
public class RecordDao extends com.velronia.wefmanager.db.EventData  {
	
	/**
	 * Cached statement text; null means not yet built, and each operation builds its own on first
	 * use, so a subclass can preset one to replace the built text.
	 */
	protected String selectSql = null;
	protected String insertSql = null;
	protected String updateSql = null;
	protected String deleteSql = null;

	/**
	 * Set true by a successful insert, update or find and false by delete or a failed find; the
	 * operations themselves never read it.
	 */
	protected boolean persisted;
	/**
	 * Set only by the constructors: true for the no-argument form, which also leaves connection
	 * null.
	 */
	protected boolean detached;
	/**
	 * insert commits on this connection and switches auto-commit back on, which also ends any
	 * transaction a caller had open on it.
	 */
	protected java.sql.Connection connection;
	
	/**
	 * Joins three decoded fragments; the result must have nineteen placeholders in the order
	 * insert binds them, ownerId first and remark last.
	 */
	protected String buildInsertSql() {
		StringBuffer sb;
		
   	sb = new StringBuffer(512);
   	sb.append(unnamed.StringDecoder.decode(""));
   	sb.append(unnamed.StringDecoder.decode(""));
   	sb.append(unnamed.StringDecoder.decode(""));
   	return sb.toString();
	}
	
	/**
	 * The update text needs the same nineteen placeholders as insert, plus a twentieth for the row
	 * key in its condition.
	 */
	protected String buildUpdateSql() {
		StringBuffer sb;
		
    	sb = new StringBuffer(512);
  		sb.append(unnamed.StringDecoder.decode(""));
  		sb.append(unnamed.StringDecoder.decode(""));
  		sb.append(unnamed.StringDecoder.decode(""));
  		return sb.toString();
	}

	/**
	 * The delete text takes a single placeholder, which deleteRecord binds to id.
	 */
	protected String buildDeleteSql() {
		StringBuffer sb;
		
    	sb = new StringBuffer(512);
  		sb.append(unnamed.StringDecoder.decode(""));
  		sb.append(unnamed.StringDecoder.decode(""));
  		return sb.toString();
	}

	/**
	 * The select text takes one placeholder, bound to the id passed to findById, and must return
	 * every column that readRow reads by name.
	 */
	protected String buildSelectSql() {
		StringBuffer sb;
		
		sb = new StringBuffer(512);
		sb.append(unnamed.StringDecoder.decode(""));
		sb.append(unnamed.StringDecoder.decode(""));
		sb.append(unnamed.StringDecoder.decode(""));
		return sb.toString();
	}
	
	/**
	 * Attached form: operations run against conn.
	 */
	public RecordDao(java.sql.Connection conn) {
		connection = conn;
		detached = false;
		modified = false;
		persisted = false;
	}
	
	/**
	 * Detached form: with detached set and no connection, each data operation returns false.
	 */
	public RecordDao() {
		connection = null;
		detached = true;
		modified = false;
		persisted = false;
	}
	
	@Override
	public boolean isModified() {
		return modified;
	}
	
	public boolean isPersisted() {
		return persisted;
	}
	
	/**
	 * Replaces all nineteen fields at once, leaves id untouched, then inserts. The result and any
	 * exception come from insert, so on a detached object the fields still change but nothing is
	 * written.
	 */
	public boolean store(Integer ownerId,
										 Timestamp createdAt,
										 String code,
										 String title,
										 String email,
										 String status,
										 String category2,
										 String label,
										 String reference,
										 String note,
										 String source2,
										 String location,
										 Integer sequence,
										 String region,
										 String comment,
										 String host,
										 String path,
										 Integer priority,
										 String remark) throws SQLException{
		
		this.ownerId = ownerId;
		this.createdAt = createdAt;
		this.code = code;
		this.title = title;
		this.email = email;
		this.status = status;
		this.category2 = category2;
		this.label = label;
		this.reference = reference;
		this.note = note;
		this.source2 = source2;
		this.location = location;
		this.sequence = sequence;
		this.region = region;
		this.comment = comment;
		this.host = host;
		this.path = path;
		this.priority = priority;
		this.remark = remark;
		
		return insert();
	}

	/**
	 * Writes the fields as a new row, then runs a separate query on the same connection to read
	 * the generated key into id and savedId. If that query returns no row, id keeps its previous
	 * value. Returns true only after the commit; on SQLException it rolls back, restores
	 * auto-commit and rethrows.
	 */
	public boolean insert() throws SQLException {
		java.sql.PreparedStatement ps = null;
    String sql = null;
    ResultSet rs = null;
    java.sql.Statement stmt = null;
	  
    if (detached) {
      return false;
    }
    if (connection == null) {
      return false;
    }
    
   try {
      // the insert and the lookup of the generated key run in one transaction
      connection.setAutoCommit(false);
      
      // Built once and reused by later inserts on this object.
      if (insertSql == null) {
        insertSql = buildInsertSql();
      }
      
      ps = connection.prepareStatement(insertSql);

      // Null wrapper values are bound as typed SQL NULL; positions 1 to 19 follow the parameter
      // order of store.
      if (ownerId == null) {
        ps.setNull(1,java.sql.Types.INTEGER);
      } else {
        ps.setInt(1,ownerId.intValue());
      }

      if (createdAt == null) {
        ps.setNull(2,java.sql.Types.TIMESTAMP);
      } else {
        ps.setTimestamp(2,createdAt);
      }

      if (code == null) {
        ps.setNull(3,java.sql.Types.CHAR);
      } else {
        ps.setString(3,code);
      }

      if (title == null) {
        ps.setNull(4,java.sql.Types.VARCHAR);
      } else {
        ps.setString(4,title);
      }

      if (email == null) {
        ps.setNull(5,java.sql.Types.CHAR);
      } else {
        ps.setString(5,email);
      }

      if (status == null) {
        ps.setNull(6,java.sql.Types.VARCHAR);
      } else {
        ps.setString(6,status);
      }

      if (category2 == null) {
        ps.setNull(7,java.sql.Types.VARCHAR);
      } else {
        ps.setString(7,category2);
      }

      if (label == null) {
        ps.setNull(8,java.sql.Types.VARCHAR);
      } else {
        ps.setString(8,label);
      }

      if (reference == null) {
        ps.setNull(9,java.sql.Types.VARCHAR);
      } else {
        ps.setString(9,reference);
      }

      if (note == null) {
        ps.setNull(10,java.sql.Types.VARCHAR);
      } else {
        ps.setString(10,note);
      }

      if (source2 == null) {
        ps.setNull(11,java.sql.Types.VARCHAR);
      } else {
        ps.setString(11,source2);
      }

      if (location == null) {
        ps.setNull(12,java.sql.Types.VARCHAR);
      } else {
        ps.setString(12,location);
      }

      if (sequence == null) {
        ps.setNull(13,java.sql.Types.INTEGER);
      } else {
        ps.setInt(13,sequence.intValue());
      }

      if (region == null) {
        ps.setNull(14,java.sql.Types.VARCHAR);
      } else {
        ps.setString(14,region);
      }

      if (comment == null) {
        ps.setNull(15,java.sql.Types.VARCHAR);
      } else {
        ps.setString(15,comment);
      }

      if (host == null) {
        ps.setNull(16,java.sql.Types.VARCHAR);
      } else {
        ps.setString(16,host);
      }

      if (path == null) {
        ps.setNull(17,java.sql.Types.VARCHAR);
      } else {
        ps.setString(17,path);
      }

      if (priority == null) {
        ps.setNull(18,java.sql.Types.INTEGER);
      } else {
        ps.setInt(18,priority.intValue());
      }

      if (remark == null) {
        ps.setNull(19,java.sql.Types.VARCHAR);
      } else {
        ps.setString(19,remark);
      }

      // The update count is not checked, so success means only that no exception was thrown.
      ps.executeUpdate();
      ps.close();
      persisted = true;
      modified = false;
      // The key lookup text is decoded on each insert rather than cached, and only the first
      // column of the first row is read.
      sql = unnamed.StringDecoder.decode("");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      if (rs.next()) {
        id = new Integer(rs.getInt(1));
      }
      rs.close();
      stmt.close();
      // savedId follows id, so a later updateRecord targets the row just inserted.
      savedId = id;
      connection.commit();
      connection.setAutoCommit(true);
    } catch (SQLException sqle) {
      // Because auto-commit was off, the rollback also undoes the inserted row; auto-commit is
      // restored before the exception is rethrown.
      connection.rollback();
      connection.setAutoCommit(true);
      throw sqle;
    } finally {
      try {
        if (ps != null) {
          ps.close();
        }
      } catch (SQLException sqle) {
      }
    }
    
    return true;
	}
	
	/**
	 * Writes the current fields over the row whose key was last loaded or stored. Unlike insert,
	 * it runs under whatever auto-commit mode the connection already has. It returns true even
	 * when no row matched, because the update count is not checked.
	 */
	public boolean updateRecord() throws SQLException {
		java.sql.PreparedStatement ps = null;
	  
    if (detached) {
      return false;
    }
    if (connection == null) {
      return false;
    }
    
   try {
      if (updateSql == null) {
        updateSql = buildUpdateSql();
      }
      
      ps = connection.prepareStatement(updateSql);

      if (ownerId == null) {
        ps.setNull(1,java.sql.Types.INTEGER);
      } else {
        ps.setInt(1,ownerId.intValue());
      }

      if (createdAt == null) {
        ps.setNull(2,java.sql.Types.TIMESTAMP);
      } else {
        ps.setTimestamp(2,createdAt);
      }

      if (code == null) {
        ps.setNull(3,java.sql.Types.CHAR);
      } else {
        ps.setString(3,code);
      }

      if (title == null) {
        ps.setNull(4,java.sql.Types.VARCHAR);
      } else {
        ps.setString(4,title);
      }

      if (email == null) {
        ps.setNull(5,java.sql.Types.CHAR);
      } else {
        ps.setString(5,email);
      }

      if (status == null) {
        ps.setNull(6,java.sql.Types.VARCHAR);
      } else {
        ps.setString(6,status);
      }

      if (category2 == null) {
        ps.setNull(7,java.sql.Types.VARCHAR);
      } else {
        ps.setString(7,category2);
      }

      if (label == null) {
        ps.setNull(8,java.sql.Types.VARCHAR);
      } else {
        ps.setString(8,label);
      }

      if (reference == null) {
        ps.setNull(9,java.sql.Types.VARCHAR);
      } else {
        ps.setString(9,reference);
      }

      if (note == null) {
        ps.setNull(10,java.sql.Types.VARCHAR);
      } else {
        ps.setString(10,note);
      }

      if (source2 == null) {
        ps.setNull(11,java.sql.Types.VARCHAR);
      } else {
        ps.setString(11,source2);
      }

      if (location == null) {
        ps.setNull(12,java.sql.Types.VARCHAR);
      } else {
        ps.setString(12,location);
      }

      if (sequence == null) {
        ps.setNull(13,java.sql.Types.INTEGER);
      } else {
        ps.setInt(13,sequence.intValue());
      }

      if (region == null) {
        ps.setNull(14,java.sql.Types.VARCHAR);
      } else {
        ps.setString(14,region);
      }

      if (comment == null) {
        ps.setNull(15,java.sql.Types.VARCHAR);
      } else {
        ps.setString(15,comment);
      }

      if (host == null) {
        ps.setNull(16,java.sql.Types.VARCHAR);
      } else {
        ps.setString(16,host);
      }

      if (path == null) {
        ps.setNull(17,java.sql.Types.VARCHAR);
      } else {
        ps.setString(17,path);
      }

      if (priority == null) {
        ps.setNull(18,java.sql.Types.INTEGER);
      } else {
        ps.setInt(18,priority.intValue());
      }

      if (remark == null) {
        ps.setNull(19,java.sql.Types.VARCHAR);
      } else {
        ps.setString(19,remark);
      }

      // key of the row as it was last loaded or stored
      if (id == null) {
        ps.setNull(20,java.sql.Types.INTEGER);
      } else {
        ps.setInt(20,savedId.intValue());
      }
      
      ps.executeUpdate();
      ps.close();
      persisted = true;
      modified = false;
      // savedId now equals id, so the next update is keyed by the current id.
      savedId = id;
    } catch (SQLException sqle) {
      throw sqle;
    } finally {
      try {
        if (ps != null) {
          ps.close();
        }
      } catch (SQLException sqle) {
      }
    }
    
    return true;
	}
	
	/**
	 * Removes the row keyed by id, not savedId, and clears persisted. The fields keep their
	 * values, so insert can write them again. Returns true even if no row matched.
	 */
	public boolean deleteRecord() throws SQLException {
		java.sql.PreparedStatement ps = null;
	  
    if (detached) {
      return false;
    }
    if (connection == null) {
      return false;
    }
    if (deleteSql == null) {
      deleteSql = buildDeleteSql();
    }
    try {
      ps = connection.prepareStatement(deleteSql);
      if (id == null) {
        ps.setNull(1,java.sql.Types.INTEGER);
      } else {
        ps.setInt(1,id.intValue());
      }
      ps.executeUpdate();
      ps.close();
      persisted = false;
    } catch (SQLException sqle) {
      throw sqle;
    } finally {
      try {
        if (ps != null) {
          ps.close();
        }
      } catch (SQLException sqle) {
      }
    }
    
    return true;
	}
	
	/**
	 * Loads the row whose key is id into the fields through readRow and returns whether a row was
	 * found. When no row matches, the fields are left unchanged and false is returned.
	 */
	public boolean findById(Integer id) throws SQLException {
		java.sql.PreparedStatement ps = null;
    ResultSet rs = null;
    boolean eTemp = false;
    
    if (detached) {
      return false;
    }
    if (connection == null) {
      return false;
    }
    if (selectSql == null) {
      selectSql = buildSelectSql();
    }
    try {
      ps = connection.prepareStatement(selectSql);
      if (id == null) {
        ps.setNull(1,java.sql.Types.INTEGER);
      } else {
        ps.setInt(1,id.intValue());
      }
      rs = ps.executeQuery();
      if (rs.next()) {
        readRow(rs);
        eTemp = true;
      } 
    } catch (SQLException sqle) {
      this.persisted = false;
      modified = false;
      throw sqle;
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (ps != null) {
          ps.close();
        }
      } catch (SQLException sqle) {
      }
      
    }
    persisted = true;
    modified = false;
    return eTemp;
	}
	
	/**
	 * Copies the current row of rs into the fields by column name and sets savedId, so later
	 * updates target this row; the caller must already have positioned the cursor on a row.
	 */
	public void readRow(ResultSet rs) throws SQLException {
		// primary key
    id = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));
    savedId = id;
    // normal columns
    ownerId = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));

    // getTimestamp and getString return null for SQL NULL, so these fields keep the null that
    // insert and update bind for them.
    createdAt = rs.getTimestamp(unnamed.StringDecoder.decode(""));

    code = rs.getString(unnamed.StringDecoder.decode(""));

    title = rs.getString(unnamed.StringDecoder.decode(""));

    email = rs.getString(unnamed.StringDecoder.decode(""));

    status = rs.getString(unnamed.StringDecoder.decode(""));

    category2 = rs.getString(unnamed.StringDecoder.decode(""));

    label = rs.getString(unnamed.StringDecoder.decode(""));

    reference = rs.getString(unnamed.StringDecoder.decode(""));

    note = rs.getString(unnamed.StringDecoder.decode(""));

    source2 = rs.getString(unnamed.StringDecoder.decode(""));

    location = rs.getString(unnamed.StringDecoder.decode(""));

    sequence = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));

    region = rs.getString(unnamed.StringDecoder.decode(""));

    comment = rs.getString(unnamed.StringDecoder.decode(""));

    host = rs.getString(unnamed.StringDecoder.decode(""));

    path = rs.getString(unnamed.StringDecoder.decode(""));

    priority = new Integer(rs.getInt(unnamed.StringDecoder.decode("")));

    remark = rs.getString(unnamed.StringDecoder.decode(""));

	}

}
