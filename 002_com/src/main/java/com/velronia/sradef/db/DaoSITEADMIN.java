package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DaoSITEADMIN extends VOSITEADMIN {
	

	protected Connection dbConn;

	protected String updateSQLString = null, insertSQLString = null,
			selectSQLString = null, deleteSQLString = null;	
	
	protected boolean readOnly;
	protected boolean valid;
	
	/**
	* Retrieve whether the VO is valid or not.
	* 
	* @return boolean True: Valid VO. False: Invalid VO.
	*/
	public boolean isValid()
	{
		return valid;
	}

	/**
	* Retrieve whether the VOSITEADMIN is dirty; it needs to be posted.
	*
	* @return boolean True: Dirty. False: Clean.
	*/
	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	/**
	* Constructs the SQL statement to be used while updating the DB.
	*
	* @return String The SQL statement.
	*/
	protected String getUpdateString()
	{
		StringBuffer sb = new StringBuffer( 512);
		sb.append( StringDecoder.decode(""));
		sb.append( StringDecoder.decode(""));
		sb.append( StringDecoder.decode(""));
		return sb.toString();
	}

	/**
	* Constructs the SQL statement to be used while deleting a record
	* from the DB.
	*
	* @return String The SQL statement.
	*/	
	protected String getDeleteString()
	{
		StringBuffer sb = new StringBuffer( 512);
		sb.append( StringDecoder.decode(""));
		sb.append( StringDecoder.decode(""));
		return sb.toString();
	}

	/**
	* Constructs the SQL statement to be used while inserting a row into
	* the DB.
	*
	* @return String The SQL statement.
	*/	
	protected String getInsertString()
	{
		StringBuffer sb = new StringBuffer( 512);
		sb.append( StringDecoder.decode(""));
		sb.append( StringDecoder.decode(""));
		sb.append( StringDecoder.decode(""));
		return sb.toString();
	}
	
	/**
	* Constructs the SELECT statement to be used while querying DB,
	* in the fetchByPK() method.
	*
	* @return String The SQL statement.
	*/
	protected String getSelectString()
	{
		StringBuffer sb = new StringBuffer( 512);
		sb.append( StringDecoder.decode(""));
		sb.append( StringDecoder.decode(""));
		sb.append( StringDecoder.decode(""));
		return sb.toString();
	}
	
	/**
	* DaoSITEADMIN default constructor. Note that a read-only DaoSITEADMIN cannot be updated/inserted
	* into the DB.
	*/
	public DaoSITEADMIN()
	{
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	* DaoSITEADMIN constructor for a writable DaoSITEADMIN.
	*
	* @param conn Connection The DB connection to be used.
	*/
	public DaoSITEADMIN( Connection conn)
	{
		dbConn = conn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	* This method performs database operation to delete the contents of the
	* current VO from the database.
	* <br>Note: None the less, this VO content may continue to exist in memory for
	* as long as this object exists, but its valid flag will be set to false
	*
	* @return boolean Returns true if the record corresponding to this object's
	* content were deleted from the database, and 'false' in case there was any
	* exception.
	*/
	public boolean delete() throws SQLException
	{
		
		if( readOnly)
			return false;
		
		PreparedStatement prepStatement = null;
		
		if( this.dbConn == null)
			return false;
			
		if( deleteSQLString == null)
		{
			deleteSQLString = getDeleteString();
		}

		try {
			prepStatement = dbConn.prepareStatement( deleteSQLString);
			if( SAID == null)
				prepStatement.setNull( 1, java.sql.Types.INTEGER);
			else
				prepStatement.setInt(1, SAID.intValue() );
				 
			prepStatement.executeUpdate();
			prepStatement.close();
			valid = false;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try {
				if( prepStatement != null)
				{
					prepStatement.close();
				}
			} catch( SQLException e){}

		}
		
		return true;
	}
	
	/**
	* This method performs database operation to update the contents of the
	* current VO in the database.
	* <br>Note: In this version, an existing record can be updated;
	* <br>use insert() to add fresh records.
	* <br>Note: None the less, this VO content may continue to exist in memory for
	* as long as this object exists.
	*
	* @return boolean Returns true if the record corresponding to this object's
	* content were updated, and 'false' in case there was any exception to do this
	* update.
	*/		
	public boolean post() throws SQLException
	{
		if( readOnly)
			return false;
		
		PreparedStatement prepStatement = null;
		
		if( this.dbConn == null)
			return false;
			
		if( updateSQLString == null)
		{
			updateSQLString = getUpdateString();
		}

		try {
			prepStatement = dbConn.prepareStatement( updateSQLString);

						
			//Common items
			if( SITENAME == null)
				prepStatement.setNull( 1, java.sql.Types.VARCHAR);
			else 
				prepStatement.setString( 1, SITENAME);
			if( LOGIN == null)
				prepStatement.setNull( 2, java.sql.Types.VARCHAR);
			else 
				prepStatement.setString( 2, LOGIN);
			if( PASSWORD == null)
				prepStatement.setNull( 3, java.sql.Types.VARCHAR);
			else 
				prepStatement.setString( 3, PASSWORD);
			if( ACCESSLEVEL == null)
				prepStatement.setNull( 4, java.sql.Types.INTEGER);
			else 
				prepStatement.setInt( 4, ACCESSLEVEL.intValue() );
			if( CREATEDON == null)
				prepStatement.setNull( 5, java.sql.Types.TIMESTAMP);
			else 
				prepStatement.setTimestamp( 5, CREATEDON);


			// Identity
			if( SAID == null)
				prepStatement.setNull( 6, java.sql.Types.INTEGER);
			else 
				prepStatement.setInt(6, org_SAID.intValue() );


			prepStatement.executeUpdate();
			prepStatement.close();
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try {
				if( prepStatement != null)
				{
					prepStatement.close();
				}
			} catch( SQLException e){}

		}

		this.org_SAID = this.SAID;
		valid = true;
		dirty = false;
		
		return true;
	}

	public boolean insert( 
			String SITENAME,
			String LOGIN,
			String PASSWORD,
			Integer ACCESSLEVEL,
			Timestamp CREATEDON
			) throws SQLException
	{
		this.SITENAME = SITENAME;
		this.LOGIN = LOGIN;
		this.PASSWORD = PASSWORD;
		this.ACCESSLEVEL = ACCESSLEVEL;
		this.CREATEDON = CREATEDON;
		return insert();
	}


	/**
	* This method performs database operation to insert the contents of the
	* current VO to the database.
	* <br>Note: None the less, this VO content may continue to exist in memory for
	* as long as this object exists, but its valid flag will be set to true
	*
	* @return boolean Returns true if the record corresponding to this object's
	* record were inserted, and 'false' in case there was any exceptions that
	* caused this to not take effect.
	*/		
	public boolean insert() throws SQLException
	{
		if( readOnly)
			return false;
			
		PreparedStatement prepStatement = null;
		
		if( this.dbConn == null)
			return false;
		
		try {
			// Disable auto-commit...
			dbConn.setAutoCommit( false);
			
			if( insertSQLString == null)
			{
				insertSQLString = getInsertString();
			}

			prepStatement = dbConn.prepareStatement( insertSQLString);
			
			// Bind the record values
			if( SITENAME == null)
				prepStatement.setNull( 1, java.sql.Types.VARCHAR);
			else 
				prepStatement.setString( 1, SITENAME);
			if( LOGIN == null)
				prepStatement.setNull( 2, java.sql.Types.VARCHAR);
			else 
				prepStatement.setString( 2, LOGIN);
			if( PASSWORD == null)
				prepStatement.setNull( 3, java.sql.Types.VARCHAR);
			else 
				prepStatement.setString( 3, PASSWORD);
			if( ACCESSLEVEL == null)
				prepStatement.setNull( 4, java.sql.Types.INTEGER);
			else 
				prepStatement.setInt( 4, ACCESSLEVEL.intValue() );
			if( CREATEDON == null)
				prepStatement.setNull( 5, java.sql.Types.TIMESTAMP);
			else 
				prepStatement.setTimestamp( 5, CREATEDON);


			prepStatement.executeUpdate();
			prepStatement.close();
			valid = true;
			dirty = false;
			
			// Retrieve the primary key of the new record
			
			
			String lookupString = StringDecoder.decode("");
			Statement stmt = null;
			ResultSet rs = null;
			stmt = dbConn.createStatement();
			rs = stmt.executeQuery( lookupString);
			
			if( rs.next())
				SAID = new Integer( rs.getInt(1));

			rs.close();
			stmt.close();
			
		this.org_SAID = this.SAID;

			// Commit and re-enable auto-commit...
			dbConn.commit();
			dbConn.setAutoCommit( true);
		}
		catch (SQLException e)
		{
			dbConn.rollback();
			dbConn.setAutoCommit( true);
			throw e;
		}
		finally
		{
			try
			{
				if( prepStatement != null)
				{
					prepStatement.close();
				}
			}
			catch( SQLException e){}
		}
		return true;
	}

	/**
	* This method fills in
	* the current vo that should be set up with the data that was obtained
	* from the database.
	* @param rs ResultSet	The ResultSet that will obtain this value.
	* @return void
	*/	
	public void fillFromResultSet( ResultSet rs) throws SQLException
	{
		this.SAID = new Integer( rs.getInt(StringDecoder.decode("")));
		this.org_SAID = this.SAID;
		this.SITENAME = rs.getString(StringDecoder.decode("")) ;
		this.LOGIN = rs.getString(StringDecoder.decode("")) ;
		this.PASSWORD = rs.getString(StringDecoder.decode("")) ;
		this.ACCESSLEVEL = new Integer( rs.getInt(StringDecoder.decode("")));
		this.CREATEDON = rs.getTimestamp(StringDecoder.decode("")) ;
				
		}
		
	/**
	* This method performs database operation to find the contents of the
	* current VO in the database.
	* <br>Note: None the less, this VO content may continue to exist in memory for
	* as long as this object exists.
	*
	* @return boolean Returns true if the record corresponding to this object's
	* content were found, and 'false' in case there was any exception to do this
	* query.
	*/		
	public boolean fetchByPk( Integer SAID) throws SQLException
	{
		if( readOnly)
			return false;
			
		PreparedStatement prepStatement = null;
		boolean bRet = false;
		ResultSet rs = null;
		
		if( this.dbConn == null)
			return false;
			
		if( selectSQLString == null)
		{
			selectSQLString = getSelectString();
		}

		try {
			prepStatement = dbConn.prepareStatement( selectSQLString);
			if (SAID == null)
				prepStatement.setNull(1, java.sql.Types.INTEGER);
			else
				prepStatement.setInt(1, SAID.intValue() );
			rs = prepStatement.executeQuery();

			if( rs.next())
			{
				this.fillFromResultSet( rs);
				bRet = true;
			}
		}
		catch (SQLException e)
		{
			valid = false;
			dirty = false;
			throw e;
		}
		finally
		{
			try
			{
				if( rs != null)
				{
					rs.close();
				}
				if( prepStatement != null)
				{
					prepStatement.close();
				}
			} 
			catch( SQLException e){}
		}
		
		valid = true;
		dirty = false;
		
		return bRet;
	}

}
