/*
 * Maps one category row between JDBC and the field values inherited from VOMAPCATEGORY, with
 * fetch, insert, update and delete operations. Each operation builds its SQL once through its
 * get...String method, caches it in a field and binds the fields by position, using setNull for
 * null values. It then updates the valid and dirty flags. Only an instance built with a Connection
 * can act, since the no-argument constructor sets readOnly and every operation then returns false.
 * fillFromResultSet copies a row into the fields and records org_ID, which post later binds as the
 * key.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

//============================================================================
public class DaoMAPCATEGORY extends VOMAPCATEGORY
//============================================================================
{
	/**
	 * Cached SQL for fetchByPk, built on first use; null means not built yet.
	 */
	protected String	selectSQLString	= null;
	/**
	 * When true, every data method returns false without touching the database.
	 */
	protected boolean	readOnly;
	/**
	 * Set true after a successful fetch, insert or post, and false after delete or a failed fetch.
	 */
	protected boolean	valid;
	protected Connection	dbConn;
	/**
	 * Cached SQL for insert, built on first use.
	 */
	protected String	insertSQLString	= null;
	protected String	deleteSQLString;
	protected String	updateSQLString;

	//------------------------------------------------------------------------
	public DaoMAPCATEGORY()
	//------------------------------------------------------------------------
	{
		// No connection is given, so readOnly is forced true.
		this.updateSQLString = null;
		this.deleteSQLString = null;
		this.dbConn = null;
		this.readOnly = true;
		this.dirty = false;
		this.valid = false;
	}

	//------------------------------------------------------------------------
	public DaoMAPCATEGORY(Connection dbConn)
	//------------------------------------------------------------------------
	{
		// The connection is stored and never closed by any method here; insert turns its
		// auto-commit off and back on.
		this.updateSQLString = null;
		this.deleteSQLString = null;
		this.dbConn = dbConn;
		this.readOnly = false;
		this.dirty = false;
		this.valid = false;
	}

	//------------------------------------------------------------------------
	public boolean isValid()
	//------------------------------------------------------------------------
	{
		return this.valid;
	}

	//------------------------------------------------------------------------
	@Override
	public boolean isDirty()
	//------------------------------------------------------------------------
	{
		return this.dirty;
	}

	//----------------------------------------------------------------------
	public boolean fetchByPk(Integer p_ID) throws SQLException
	//----------------------------------------------------------------------
	{
		// The readOnly check comes before the null-connection check; both return false rather than
		// throwing.
		if (readOnly)
		{
			return false;
		}

		PreparedStatement
				fetchStmt = null;
		ResultSet
				rs = null;
		boolean
				result = false;

		if (dbConn == null)
		{
			return false;
		}

		if (this.selectSQLString == null)
		{
			this.selectSQLString = this.getSelectString();
		}

		try
		{
			fetchStmt = dbConn.prepareStatement(this.selectSQLString);

			// A null key is bound as SQL NULL rather than rejected.
			if (p_ID == null)
			{
				fetchStmt.setNull(1, java.sql.Types.INTEGER);
			}
			else
			{
				fetchStmt.setInt(1, p_ID.intValue());
			}

			rs = fetchStmt.executeQuery();
			// Only the first row is read; if no row matches, result stays false, yet valid still
			// becomes true below.
			if (rs.next())
			{
				(this).fillFromResultSet(rs);
				result = true;
			}

		}
		catch (SQLException e)
		{
			// On failure both flags are cleared and the exception is rethrown; the finally block
			// still closes the statement.
			this.valid = false;
			this.dirty = false;
			throw e;
		}

		finally
		{
			// Close errors are swallowed so they cannot replace the result or the original
			// exception.
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (fetchStmt != null)
				{
					fetchStmt.close();
				}
			}
			catch (SQLException e1)
			{
			}
		}

		// Reached both when a row was found and when none was.
		this.valid = true;
		this.dirty = false;

		return result;
	}

	//------------------------------------------------------------------------
	protected String getSelectString()
	//------------------------------------------------------------------------
	{
		// The SQL text is assembled from three decoded pieces; 512 is only the initial buffer
		// capacity.
		StringBuffer sbSQL = new StringBuffer(512);

		sbSQL.append(StringDecoder.decode(""));
		sbSQL.append(StringDecoder.decode(""));
		sbSQL.append(StringDecoder.decode(""));
		return sbSQL.toString();
	}

	//----------------------------------------------------------------------
	public boolean insert() throws SQLException
	//----------------------------------------------------------------------
	{
		if (readOnly)
		{
			return false;
		}
		PreparedStatement
				insertStmt = null;

		if (dbConn == null)
		{
			return false;
		}

		try
		{
			// The insert and the following key query run in one manual transaction, committed
			// together at the end.
			dbConn.setAutoCommit(false);
			if (insertSQLString == null)
			{
				insertSQLString = getInsertString();
			}

			insertStmt = dbConn.prepareStatement(insertSQLString);

			// Positions 1 to 6 are SUBJECT, CATID, SHORTNAME, PARENTID, CATDESC and CATTREE and
			// must match the placeholders in getInsertString; ID is not bound here but read back
			// afterwards.
			if (this.SUBJECT == null)
			{
				insertStmt.setNull(1, java.sql.Types.VARCHAR);
			}
			else
			{
				insertStmt.setString(1, this.SUBJECT);
			}

			if (this.CATID == null)
			{
				insertStmt.setNull(2, java.sql.Types.INTEGER);
			}
			else
			{
				insertStmt.setInt(2, this.CATID.intValue());
			}

			if (this.SHORTNAME == null)
			{
				insertStmt.setNull(3, java.sql.Types.VARCHAR);
			}
			else
			{
				insertStmt.setString(3, this.SHORTNAME);
			}

			if (this.PARENTID == null)
			{
				insertStmt.setNull(4, java.sql.Types.INTEGER);
			}
			else
			{
				insertStmt.setInt(4, this.PARENTID.intValue());
			}

			if (this.CATDESC == null)
			{
				insertStmt.setNull(5, java.sql.Types.VARCHAR);
			}
			else
			{
				insertStmt.setString(5, this.CATDESC);
			}

			if (this.CATTREE == null)
			{
				insertStmt.setNull(6, java.sql.Types.VARCHAR);
			}
			else
			{
				insertStmt.setString(6, this.CATTREE);
			}

			insertStmt.executeUpdate();
			insertStmt.close();

			this.valid = true;
			this.dirty = false;

			// select pk from new inserted row
			String
					sSQLIdentity = StringDecoder.decode("");
			Statement
					stmt;
			ResultSet
					rs;

			// A plain Statement runs the decoded query to read the key of the new row.
			stmt = dbConn.createStatement();
			rs = stmt.executeQuery(sSQLIdentity);
			// If that query returns no row, ID keeps whatever value it had before.
			if (rs.next())
			{
				this.ID = new Integer(rs.getInt(1));
			}
			rs.close();
			stmt.close();

			// org_ID mirrors the new ID so a later post targets this row.
			org_ID = ID;

			dbConn.commit();
			dbConn.setAutoCommit(true);
		}
		catch (SQLException e1)
		{
			// The transaction is rolled back and auto-commit restored before the exception is
			// rethrown.
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw e1;
		}
		finally
		{
			try
			{
				// Closing an already closed JDBC statement is a no-op; this close covers the path
				// where executeUpdate threw.
				if (insertStmt != null) insertStmt.close();
			}
			catch (SQLException e)
			{           }
		}

		return true;
	}

	//------------------------------------------------------------------------
	protected String getInsertString()
	//------------------------------------------------------------------------
	{
		StringBuffer sbSQL = new StringBuffer(512);

		sbSQL.append(StringDecoder.decode(""));
		sbSQL.append(StringDecoder.decode(""));
		sbSQL.append(StringDecoder.decode(""));
		return sbSQL.toString();
	}

	//----------------------------------------------------------------------
	public boolean post() throws SQLException
	//----------------------------------------------------------------------
	{
		if (readOnly)
		{
			return false;
		}
		PreparedStatement
				updateStmt = null;

		if (dbConn == null)
		{
			return false;
		}

		if (this.updateSQLString == null)
		{
			this.updateSQLString = this.getUpdateString();
		}

		try
		{
			updateStmt = dbConn.prepareStatement(updateSQLString);

			// The same six positions as insert, followed by the key at position 7.
			if (this.SUBJECT == null)
			{
				updateStmt.setNull(1, java.sql.Types.VARCHAR);
			}
			else
			{
				updateStmt.setString(1, this.SUBJECT);
			}

			if (this.CATID == null)
			{
				updateStmt.setNull(2, java.sql.Types.INTEGER);
			}
			else
			{
				updateStmt.setInt(2, this.CATID.intValue());
			}

			if (this.SHORTNAME == null)
			{
				updateStmt.setNull(3, java.sql.Types.VARCHAR);
			}
			else
			{
				updateStmt.setString(3, this.SHORTNAME);
			}

			if (this.PARENTID == null)
			{
				updateStmt.setNull(4, java.sql.Types.INTEGER);
			}
			else
			{
				updateStmt.setInt(4, this.PARENTID.intValue());
			}

			if (this.CATDESC == null)
			{
				updateStmt.setNull(5, java.sql.Types.VARCHAR);
			}
			else
			{
				updateStmt.setString(5, this.CATDESC);
			}

			if (this.CATTREE == null)
			{
				updateStmt.setNull(6, java.sql.Types.VARCHAR);
			}
			else
			{
				updateStmt.setString(6, this.CATTREE);
			}

			// key values
			if (this.ID == null)
			{
				updateStmt.setNull(7, java.sql.Types.INTEGER);
			}
			else
			{
				updateStmt.setInt(7, this.org_ID.intValue());
			}

			// The affected-row count is ignored, so true is returned even when no row has the key.
			updateStmt.executeUpdate();
			updateStmt.close();
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (updateStmt != null) updateStmt.close();
			}
			catch (SQLException e1)
			{
			}
		}
		// Only reached on success, so org_ID follows ID for the next post.
		org_ID = ID;

		this.valid = true;
		this.dirty = false;

		return true;
	}

	//------------------------------------------------------------------------
	protected String getUpdateString()
	//------------------------------------------------------------------------
	{
		StringBuffer sbSQL = new StringBuffer(512);

		sbSQL.append(StringDecoder.decode(""));
		sbSQL.append(StringDecoder.decode(""));
		sbSQL.append(StringDecoder.decode(""));
		return sbSQL.toString();
	}

	//----------------------------------------------------------------------
	public boolean delete() throws SQLException
	//----------------------------------------------------------------------
	{
		if (readOnly)
		{
			return false;
		}
		PreparedStatement
				deleteStmt = null;

		if (dbConn == null)
		{
			return false;
		}

		if (this.deleteSQLString == null)
		{
			this.deleteSQLString = this.getDeleteString();
		}

		try
		{
			deleteStmt = dbConn.prepareStatement(deleteSQLString);

			// Delete binds ID directly, not org_ID.
			if (this.ID == null)
			{
				deleteStmt.setNull(1, java.sql.Types.INTEGER);
			}
			else
			{
				deleteStmt.setInt(1, this.ID.intValue());
			}

			// execute deletion
			deleteStmt.executeUpdate();
			deleteStmt.close();
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (deleteStmt != null) deleteStmt.close();
			}
			catch (SQLException e1)
			{
				;
			}
		}

		// Only valid is cleared; the field values stay as they were.
		this.valid = false;

		return true;
	}

	//------------------------------------------------------------------------
	protected String getDeleteString()
	//------------------------------------------------------------------------
	{
		// Two decoded pieces form the delete SQL.
		StringBuffer sbSQL = new StringBuffer(512);

		sbSQL.append(StringDecoder.decode(""));
		sbSQL.append(StringDecoder.decode(""));

		return sbSQL.toString();
	}

	//------------------------------------------------------------------------
	public void fillFromResultSet(ResultSet rs) throws SQLException
	//------------------------------------------------------------------------
	{
		// fill all fields from query result
		ID = new Integer(rs.getInt(StringDecoder.decode("")));
		// Records the loaded key that post binds at position 7.
		org_ID = ID;
		SUBJECT = rs.getString(StringDecoder.decode(""));
		// getInt returns 0 for SQL NULL, so CATID and PARENTID become 0 rather than null after a
		// fill, while string columns can stay null.
		CATID = new Integer(rs.getInt(StringDecoder.decode("")));
		SHORTNAME = rs.getString(StringDecoder.decode(""));
		PARENTID = new Integer(rs.getInt(StringDecoder.decode("")));
		CATDESC = rs.getString(StringDecoder.decode(""));
		CATTREE = rs.getString(StringDecoder.decode(""));
	}

	//------------------------------------------------------------------------
	public boolean insert(String subject, Integer catId, String shortname, Integer parentId, String catDesc, String catTree) throws SQLException
	//------------------------------------------------------------------------
	{
		// The fields are overwritten even when insert() then returns false because the instance is
		// read-only or has no connection.
		this.SUBJECT = subject;
		this.CATID = catId;
		this.SHORTNAME = shortname;
		this.PARENTID = parentId;
		this.CATDESC = catDesc;
		this.CATTREE = catTree;

		return insert();
	}

}
