/*
 * Keeps one site record in the inherited value fields and moves it to and from the database
 * through JDBC prepared statements. An instance built with a Connection can fetch a row by site
 * name, insert it, update it or delete it. An instance built without one is read-only, and each of
 * those calls returns false without touching the database. The SQL text for each statement is
 * built on first use and cached in a field. Fetching or writing a row copies SITENAME into
 * org_SITENAME, which post binds as its last parameter.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoSITE extends VOSITE {

	/**
	 * Set by the constructors: true when no connection is supplied. Every database method checks
	 * it first and returns false when it is set.
	 */
	protected boolean readOnly;
	/**
	 * Each cached SQL text stays null until its matching builder method first fills it, and it is
	 * reused after that.
	 */
	protected String selectSQLString = null; 
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	protected Connection dbConn = null;
	/**
	 * Becomes true after a fetch, insert or post completes. A failed fetch and a completed delete
	 * set it back to false.
	 */
	protected boolean valid;


	/**
	 * Returns the SQL text for the select prepared statement.
	 */
	protected String getSelectString() {
		// Joins three decoded pieces into one statement text. fetchByPk binds a single parameter,
		// the site name, to it.
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	/**
	 * Loads the row whose site name matches the given key.
	 */
	public boolean fetchByPk(String sitenamep) throws SQLException {
		// This is checked before the connection, so a read-only instance never reaches
		// prepareStatement.
		if (readOnly) {
			return false;
		}

		if (dbConn == null) {
			return false;
		}

		if (selectSQLString == null) {
			selectSQLString = getSelectString();
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bFound = false;
	
		try {
			ps = dbConn.prepareStatement(selectSQLString);
			// A null key is bound as a VARCHAR SQL NULL instead of being passed to setString.
			if (sitenamep == null) {
				ps.setNull(1, Types.VARCHAR);
			} else {
				ps.setString(1, sitenamep);
			}
			rs = ps.executeQuery();

			// Only the first row is read. With no rows the fields keep their earlier values, valid
			// still becomes true, and the method returns false.
			if (rs.next()) {
				fillFromResultSet(rs);
				bFound = true;
			}
		} catch (SQLException theException) {
			// On failure the object is marked invalid and not dirty before the exception is
			// rethrown, so partly filled fields are not reported as loaded.
			valid = false;
			dirty = false;
			throw theException;
		} finally {
			// Errors from closing are swallowed so they cannot replace the query's own result or
			// exception.
			try {
				if (rs != null)
					rs.close();
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ignore) {
			}
		}

		valid = true;
		dirty = false;
		return bFound;
	}

	/**
	 * Overwrites all eight value fields with the arguments, then delegates to insert(). The
	 * argument order matches the order in which insert binds its parameters.
	 */
	public boolean insert(String sitename, String dirname, Timestamp createdon, String status, Timestamp expdate, String sitecategory, String metadesc, String metakeywordsc) throws SQLException {
        SITENAME = sitename;
        DIRNAME = dirname;
        CREATEDON = createdon;
        STATUS = status;
        EXPDATE = expdate;
        SITECATEGORY = sitecategory;
        METADESC = metadesc;
        METAKEYWORDSC = metakeywordsc;
		return insert();
	}

	/**
	 * Writes the current values to the row identified by the original site name.
	 */
	public boolean post() throws SQLException {
		// Returns true once executeUpdate finishes, whatever the number of rows it changed.
		if (readOnly) {
			return false;
		}

		if (dbConn == null) {
			return false;
		}

		if (updateSQLString == null) {
			updateSQLString = getUpdateString();
		}

		PreparedStatement ps = null;
           try
           {
              ps = dbConn.prepareStatement(updateSQLString);

           			
    		// Parameters 1 to 8 use the same column order as insert. A null is bound with its
    		// column's type: CHAR for status, TIMESTAMP for the two dates, VARCHAR otherwise.
    		if (SITENAME == null) {
    			ps.setNull(1, Types.VARCHAR);
    		}else{
    			ps.setString(1, SITENAME);
            }
    		if (DIRNAME == null) {
    			ps.setNull(2, Types.VARCHAR);
    		}else{
    			ps.setString(2, DIRNAME);
            }
    		if (CREATEDON == null) {
    			ps.setNull(3, Types.TIMESTAMP);
    		}else{
    			ps.setTimestamp(3, CREATEDON);
            }
    		if (STATUS == null) {
    			ps.setNull(4, Types.CHAR);
    		}else{
    			ps.setString(4, STATUS);
            }
    		if (EXPDATE == null) {
    			ps.setNull(5, Types.TIMESTAMP);
    		}else{
    			ps.setTimestamp(5, EXPDATE);
            }
    		if (SITECATEGORY == null) {
    			ps.setNull(6, Types.VARCHAR);
    		}else{
    			ps.setString(6, SITECATEGORY);
            }
    		if (METADESC == null) {
    			ps.setNull(7, Types.VARCHAR);
    		}else{
    			ps.setString(7, METADESC);
            }
    		if (METAKEYWORDSC == null) {
    			ps.setNull(8, Types.VARCHAR);
    		}else{
    			ps.setString(8, METAKEYWORDSC);
            }
    		if (SITENAME == null) {
    			ps.setNull(9, Types.VARCHAR);
    		}else{
    			// Parameter 9 carries org_SITENAME, the name the row had when it was loaded or
    			// last written.
    			ps.setString(9, org_SITENAME);
            }
    		
    		ps.executeUpdate();
    		// Closing here and again in finally does no harm, since closing a JDBC statement that
    		// is already closed has no effect.
    		ps.close();
           }
           catch (SQLException theException)
           {
               throw theException;
           }
           finally
           {
              try
              {
                 if (ps != null)
                    ps.close();
               }
              catch (SQLException ignore)
              {
              }
           }
		// After the update, the current name becomes the original, so the next post binds the name
		// just written.
		org_SITENAME = SITENAME;
		
		valid = true;
		dirty = false;
		return true;
	}

	/**
	 * Binds the eight value fields in the same order as post and executes them. A SQLException
	 * propagates and leaves valid and dirty unchanged.
	 */
	public boolean insert() throws SQLException {
		if (readOnly) {
			return false;
		}

		if (dbConn == null) {
			return false;
		}

		PreparedStatement ps = null;
           try {

			if (insertSQLString == null) {
				insertSQLString = getInsertString();
			}

			ps = dbConn.prepareStatement(insertSQLString);

           			
    		if (SITENAME == null) {
    			ps.setNull(1, Types.VARCHAR);
    		}else{
    			ps.setString(1, SITENAME);
            }
    		if (DIRNAME == null) {
    			ps.setNull(2, Types.VARCHAR);
    		}else{
    			ps.setString(2, DIRNAME);
            }
    		if (CREATEDON == null) {
    			ps.setNull(3, Types.TIMESTAMP);
    		}else{
    			ps.setTimestamp(3, CREATEDON);
            }
    		if (STATUS == null) {
    			ps.setNull(4, Types.CHAR);
    		}else{
    			ps.setString(4, STATUS);
            }
    		if (EXPDATE == null) {
    			ps.setNull(5, Types.TIMESTAMP);
    		}else{
    			ps.setTimestamp(5, EXPDATE);
            }
    		if (SITECATEGORY == null) {
    			ps.setNull(6, Types.VARCHAR);
    		}else{
    			ps.setString(6, SITECATEGORY);
            }
    		if (METADESC == null) {
    			ps.setNull(7, Types.VARCHAR);
    		}else{
    			ps.setString(7, METADESC);
            }
    		if (METAKEYWORDSC == null) {
    			ps.setNull(8, Types.VARCHAR);
    		}else{
    			ps.setString(8, METAKEYWORDSC);
            }
			ps.executeUpdate();
			ps.close();
			valid = true;
			dirty = false;
			
			// Records the inserted name as the original so that a following post binds this row's
			// name.
			org_SITENAME = SITENAME;
           }
           catch (SQLException theException)
           {
               throw theException;
           }
           finally
           {
              try
              {
                 if (ps != null)
                    ps.close();
               }
              catch (SQLException ignore)
              {
              }
           }
		
		return true;
	}


	/**
	 * Returns the SQL text for the insert prepared statement.
	 */
	protected String getInsertString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	/**
	 * Returns the SQL text for the update prepared statement.
	 */
	protected String getUpdateString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}


	/**
	 * Returns the SQL text for the delete prepared statement.
	 */
	protected String getDeleteString() {
		// The delete text has two pieces, and delete binds only one parameter to it.
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	/**
	 * Deletes the row matching the current site name.
	 */
	public boolean delete() throws SQLException {
		if (readOnly) {
			return false;
		}

		if (dbConn == null) {
			return false;
		}

		if (deleteSQLString == null) {
			deleteSQLString = getDeleteString();
		}

		PreparedStatement ps = null;
           try
           {
			ps = dbConn.prepareStatement(deleteSQLString);
    		// The key bound here is the current SITENAME, not org_SITENAME.
    		if (SITENAME == null) {
    			ps.setNull(1, Types.VARCHAR);
    		}else{
    			ps.setString(1, SITENAME);
            }
			ps.executeUpdate();
			ps.close();
			// valid becomes false but the value fields are kept, so a later insert() can write the
			// same values again.
			valid = false;
           }
           catch (SQLException theException)
           {
               throw theException;
           }
           finally
           {
              try
              {
                 if (ps != null)
                    ps.close();
               }
              catch (SQLException ignore)
              {
              }
           }

		return true;

	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Reads each column by its label. org_SITENAME is set to the loaded name, which makes the
	 * loaded row the target of the next post. dirty is not changed here.
	 */
	public void fillFromResultSet(ResultSet rs) throws SQLException {

		SITENAME = rs.getString(StringDecoder.decode(""));
		org_SITENAME = SITENAME;
		DIRNAME = rs.getString(StringDecoder.decode(""));
		CREATEDON = rs.getTimestamp(StringDecoder.decode(""));
		STATUS = rs.getString(StringDecoder.decode(""));
		EXPDATE = rs.getTimestamp(StringDecoder.decode(""));
		SITECATEGORY = rs.getString(StringDecoder.decode(""));
		METADESC = rs.getString(StringDecoder.decode(""));
		METAKEYWORDSC = rs.getString(StringDecoder.decode(""));
	}

	/**
	 * Without a connection the instance can hold values, but every database call returns false.
	 */
	public DaoSITE() {
		super();
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * The connection is only stored; no method here closes it.
	 */
	public DaoSITE(Connection conn) {
		super();
		dbConn = conn;
		readOnly = false;
		dirty = false;
		valid = false;
	}



}
