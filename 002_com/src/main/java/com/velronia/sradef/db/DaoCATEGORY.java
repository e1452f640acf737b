/*
 * Maps one category row between JDBC and the fields inherited from VOCATEGORY. post, insert,
 * delete and fetchByPk each prepare a statement from SQL text built by the get…String methods and
 * cached on first use. fetchByPk and fillFromResultSet load the fields and record the key in
 * org_CATID, which post later binds; insert replaces CATID with a value read back after inserting.
 * The valid and dirty flags track whether the fields mirror a stored row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DaoCATEGORY extends VOCATEGORY 
{
	/**
	 * The three SQL strings start null and are built lazily by the operations that use them, so
	 * each builder runs at most once per instance.
	 */
	protected String insertSQLString, updateSQLString, deleteSQLString; 
	protected boolean readOnly;

	protected String selectSQLString = null;
	protected Connection dbConn;
	protected boolean valid;

    @Override
    public boolean isDirty()
    {
        return dirty;
    }


  /**
   * Without a connection the object only holds values: readOnly is set, so post, insert, delete
   * and fetchByPk all return false at once.
   */
  public DaoCATEGORY() {

		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
  }


  /**
   * The connection is held, not opened or closed here, so the caller owns its lifetime.
   */
  public DaoCATEGORY(Connection pDbConn) {
		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		dbConn = pDbConn;
		readOnly = false;
		dirty = false;
		valid = false;
  }



	public boolean isValid() {
		return valid;
	}


	protected String getInsertString()	{

		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.StringDecoder.decode(""));
		sb.append(unnamed.StringDecoder.decode(""));
		sb.append(unnamed.StringDecoder.decode(""));
		return sb.toString();
	}

	protected String getUpdateString()	{

		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.StringDecoder.decode(""));
		sb.append(unnamed.StringDecoder.decode(""));
		sb.append(unnamed.StringDecoder.decode(""));
		return sb.toString();
	}


	protected String getDeleteString()	{

		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.StringDecoder.decode(""));
		sb.append(unnamed.StringDecoder.decode(""));
		return sb.toString();
	}


	protected String getSelectString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.StringDecoder.decode(""));
		sb.append(unnamed.StringDecoder.decode(""));
		sb.append(unnamed.StringDecoder.decode(""));
		return sb.toString();
	}



   /**
    * Reads the current row without moving the cursor; getInt yields 0 for SQL NULL, so CATID and
    * PARENTID come back as 0 rather than null. org_CATID is copied from CATID so a later post
    * binds this key.
    */
   public void fillFromResultSet(ResultSet pResultSet) throws SQLException {
  		CATID = new Integer(pResultSet.getInt(unnamed.StringDecoder.decode("")));
  		org_CATID = CATID;
  		PARENTID = new Integer(pResultSet.getInt(unnamed.StringDecoder.decode("")));
  		DESCRIPTION = pResultSet.getString(unnamed.StringDecoder.decode(""));
  		PARENTTREE = pResultSet.getString(unnamed.StringDecoder.decode(""));
  		SITENAME = pResultSet.getString(unnamed.StringDecoder.decode(""));
  }


    public boolean post() throws SQLException
	{
		if (readOnly) {
			return false;
		}

		java.sql.PreparedStatement pstmt = null;

		if (dbConn == null)
			return false;

		//Create SQL string, save in instance for re-use
		if (updateSQLString == null) {
			updateSQLString = getUpdateString();
		}

		//Update RDBMS
		try {
			// Parameters 1 to 4 are the non-key fields in the same order insert uses; a null field
			// is sent as SQL NULL of the matching type.
			pstmt = this.dbConn.prepareStatement(updateSQLString);
			if (PARENTID == null)
				pstmt.setNull(1, Types.INTEGER);
			else
				pstmt.setInt(1, PARENTID.intValue());
			if (DESCRIPTION == null)
				pstmt.setNull(2, Types.VARCHAR);
			else
				pstmt.setString(2, DESCRIPTION);
			if (PARENTTREE == null)
				pstmt.setNull(3, Types.VARCHAR);
			else
				pstmt.setString(3, PARENTTREE);
			if (SITENAME == null)
				pstmt.setNull(4, Types.VARCHAR);
			else
				pstmt.setString(4, SITENAME);
			// The fifth parameter is guarded by CATID but bound from org_CATID, the key recorded
			// at the last fetch, insert or post.
			if (CATID == null)
				pstmt.setNull(5, Types.INTEGER);
			else
				pstmt.setInt(5, org_CATID.intValue());
			pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException sqlEx) {
			throw sqlEx;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqlEx1) {
				// ignore exception
			}
		}
		// Only after the update succeeds does the recorded key follow CATID and the flags mark the
		// fields as stored.
		org_CATID = CATID;
		valid = true;
        dirty = false;
		return true;
	}

	

  public boolean insert() throws SQLException 
	{
		if (readOnly) {
			return false;
		}

		java.sql.PreparedStatement pstmt = null;

		if (dbConn == null)
			return false;

		try {
			// Auto-commit is turned off so the insert and the identity query form one transaction;
			// the commit and rollback paths both switch it back on.
			dbConn.setAutoCommit(false);
			//Create SQL string, save in instance for re-use
			if (insertSQLString == null) {
				insertSQLString = getInsertString();
			}

			pstmt = this.dbConn.prepareStatement(insertSQLString);
			if (PARENTID == null)
				pstmt.setNull(1, Types.INTEGER);
			else
				pstmt.setInt(1, PARENTID.intValue());
			if (DESCRIPTION == null)
				pstmt.setNull(2, Types.VARCHAR);
			else
				pstmt.setString(2, DESCRIPTION);
			if (PARENTTREE == null)
				pstmt.setNull(3, Types.VARCHAR);
			else
				pstmt.setString(3, PARENTTREE);
			if (SITENAME == null)
				pstmt.setNull(4, Types.VARCHAR);
			else
				pstmt.setString(4, SITENAME);
			pstmt.executeUpdate();
			pstmt.close();
			valid = true;
            dirty = false;
 			// Get Last Identity
			String identitySql = unnamed.StringDecoder.decode("");
			Statement curState = dbConn.createStatement();

			ResultSet rs = curState.executeQuery(identitySql);
			if (rs.next()) {
				CATID = new Integer(rs.getInt(1));
			}
			rs.close();
			curState.close();
			org_CATID = CATID;
			dbConn.commit();
			dbConn.setAutoCommit(true);
		} catch (SQLException sqlEx) {
			// A failure in either step rolls back, restores auto-commit and rethrows the original
			// exception.
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw sqlEx;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqlEx1) {
				// ignore exception
			}
		}
		return true;
	}

	

	public boolean delete() throws SQLException 
	{
		if (readOnly) 
		{
			return false;
		}

		java.sql.PreparedStatement pstmt = null;

		if (dbConn == null)
			return false;

		if (deleteSQLString == null) 
			deleteSQLString = getDeleteString();

		try {
			pstmt = this.dbConn.prepareStatement(deleteSQLString);
			// Binds the current CATID, not org_CATID; on success valid is cleared but dirty is
			// left as it was.
			if (CATID == null)
				pstmt.setNull(1, Types.INTEGER);
			else
				pstmt.setInt(1, CATID.intValue());
			pstmt.executeUpdate();
			pstmt.close();
			valid = false;
		} catch (SQLException sqlEx) {
			throw sqlEx;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqlEx1) {
				// ignore exception
			}
		}
		return true;
	}




    public boolean fetchByPk(Integer pPRIMARYKEY) throws SQLException 
	{
    
        java.sql.PreparedStatement pstmt = null;
		java.sql.ResultSet result = null;
		boolean foundRecord = false;

		if (readOnly) {
			return false;
		}

		if (dbConn == null)
			return false;

		// Create Select string and save, for re-use
		if (selectSQLString == null) {
			selectSQLString = getSelectString();
		}
		try {
			pstmt = this.dbConn.prepareStatement(selectSQLString);

			// A null key is bound as SQL NULL; the method returns true only when a row matched,
			// yet with no match valid is still set and dirty cleared.
			if (pPRIMARYKEY == null)
				pstmt.setNull(1, Types.INTEGER);
			else
				pstmt.setInt(1, pPRIMARYKEY.intValue());
			result = pstmt.executeQuery();
			if (result.next()) {
				fillFromResultSet(result);
				foundRecord = true;
			}
		} catch (SQLException sqlEx) {
			valid = false;
            dirty = false;
            throw sqlEx;
		} finally {
			try {
				if (result != null) {
					result.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqlEx1) {
				// ignore exception
			}
		}
		valid = true;
        dirty = false;
		return foundRecord;
	}


	/**
	 * The parameters shadow the inherited fields, hence this.; after copying them, the no-argument
	 * insert runs and sets CATID from the key read back.
	 */
	public boolean insert(
        Integer PARENTID, 
        String DESCRIPTION, 
        String PARENTTREE, 
        String SITENAME 
	) 	throws SQLException {

		this.PARENTID = PARENTID;
		this.DESCRIPTION = DESCRIPTION;
		this.PARENTTREE = PARENTTREE;
		this.SITENAME = SITENAME;
		return insert();
	}

}
