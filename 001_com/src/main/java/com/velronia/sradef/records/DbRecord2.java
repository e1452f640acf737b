/*
 * Maps one database row of port, name and label, keyed by maxLength, onto fields inherited from
 * ModifiableRecord, and writes it back through a JDBC Connection. Only the connection constructor
 * makes the record writable; otherwise every persistence method returns false without touching the
 * database. Each of findById, insert, update and delete builds its SQL the first time it is
 * needed, caches it in a field, and binds null values as typed SQL NULLs. insert runs inside a
 * transaction and then reads the new key back into maxLength and sortOrder. The saved and
 * isModified flags track whether the fields match a stored row.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class DbRecord2 extends ModifiableRecord
{
    /**
     * Set true after findById, insert or update; delete clears it.
     */
    protected boolean saved;
    /**
     * The four SQL fields stay null until first use; after that, each caches its builder's result
     * for later calls on this instance.
     */
    protected String lookupSql = null;
    protected String insertSql = null;
    protected String updateSql = null;
    protected String deleteSql = null;
    /**
     * When null, all four persistence methods return false.
     */
    protected Connection connection = null;
    /**
     * True from the no-argument constructor and false from the connection constructor; when true,
     * findById, insert, update and delete return false at once.
     */
    protected boolean readOnly;

    /**
     * A record built here can still be filled from a ResultSet, but it cannot be persisted.
     */
    public DbRecord2()
    {
      readOnly = true;
      isModified = false;
      saved = false;
    }

    /**
     * Build the delete SQL statement.
     */
    protected String buildDeleteSql()
    {
        // delete binds only parameter 1, to maxLength, so the statement built here takes the key
        // as its single parameter.
        final int BUFFER_SIZE = 512;
        StringBuffer sql = new StringBuffer(BUFFER_SIZE);
        sql.append(StringDecoder.decode(""));
        sql.append(StringDecoder.decode(""));

        return sql.toString();
    }

    /**
     * @return boolean
     */
    public boolean delete() throws SQLException
    {
      // Returns true once executeUpdate completes, whether or not a row matched, since the update
      // count is not checked.
      if ( readOnly )
      {
        return false;
      }

      if ( connection == null )
      {
          return false;
      }

      if ( deleteSql == null )
      {
          deleteSql = buildDeleteSql();
      }

      PreparedStatement delete = null;

      try
      {
        delete = connection.prepareStatement( deleteSql);

        // A null key is bound as an INTEGER-typed SQL NULL instead of calling intValue on null.
        if( maxLength == null)
        {
            delete.setNull( 1, java.sql.Types.INTEGER);
        }
        else
        {
            delete.setInt( 1, maxLength.intValue());
        }
        delete.executeUpdate();
        delete.close();
      }
      catch ( SQLException ex)
      {
         throw ex;
      }
      finally
      {
         // Close failures are swallowed so that they cannot replace an exception already
         // propagating from the try block.
         try
         {
            if ( delete != null)
            {
               delete.close();
            }
         }
         catch ( SQLException e)
         {
         }
      }
      saved = false;
      return true;
    }

    /**
     * The key is not passed in, because insert reads the generated key back after the row is
     * written.
     */
    public boolean create( Integer _port, String _name, 
    									String _label )
        throws SQLException
    {
      boolean success = false;

      port = _port;
      name = _name;
      label = _label;
      success = insert();
      return success;
    }

    public boolean getSaved()
    {
      return saved;
    }

    /**
     * @param rs
     */
    public void fill( ResultSet rs) throws SQLException
    {
        // The key is copied into sortOrder as well, so a later update has a key value to bind.
        maxLength = new Integer( rs.getInt( StringDecoder.decode("")));
    	sortOrder = maxLength;
        
        port = new Integer( rs.getInt( StringDecoder.decode("")));
        name = rs.getString(StringDecoder.decode(""));
        label = rs.getString(StringDecoder.decode(""));
    }

    /**
     * @return boolean
     */
    public boolean findById( Integer _mxLength)
        throws SQLException
    {
      // Returns true only when the query yields a row; it returns false for read-only records or a
      // missing connection.
      if ( readOnly )
      {
        return false;
      }

      if ( connection == null )
      {
          return false;
      }

      if ( lookupSql == null )
      {
          lookupSql = buildLookupSql();
      }

      PreparedStatement findById = null;
      ResultSet found = null;

      boolean success = false;
      try
      {
        findById = connection.prepareStatement( lookupSql);

		if( _mxLength == null)
		{
			findById.setNull( 1, java.sql.Types.INTEGER);
		}
		else
		{
			findById.setInt( 1, _mxLength.intValue());
		}
        found = findById.executeQuery();
        
        // Only the first row is used, and fill copies its columns into the fields.
        if ( found.next())
        {
           fill( found);
           success = true;
        }
      }
      catch ( SQLException ex)
      {
         // On failure, both flags are cleared before the exception is rethrown.
         saved = false;
         isModified = false;
         throw ex;
      }
      finally
      {
         try
         {
			if ( found != null)
			{
				found.close();
			}
            if ( findById != null)
            {
               findById.close();
            }
         }
         catch ( SQLException e)
         {
         }
      }
      saved = true;
      isModified = false;
      return success;
    }

    /**
     * @return boolean
     */
    public boolean insert()
        throws SQLException
    {
      if ( readOnly )
      {
        return false;
      }

      if ( connection == null )
      {
          return false;
      }

      if ( insertSql == null )
      {
          insertSql = buildInsertSql();
      }

      PreparedStatement insert = null;

      try
      {
        // Auto-commit is turned off so that the insert and the key read-back are committed or
        // rolled back together.
        connection.setAutoCommit( false);
         
         {
             insert = connection.prepareStatement( insertSql);

            // Parameters 1 to 3 are port, name and label, in that order, with nulls bound as typed
            // SQL NULLs.
            if( port == null)
            {
                insert.setNull( 1, java.sql.Types.INTEGER);
            }
            else
            {
                insert.setInt( 1, port.intValue());
            }

            if( name == null)
            {
                insert.setNull( 2, java.sql.Types.VARCHAR);
            }
            else
            {
                insert.setString( 2, name);
            }
            
            if( label == null)
            {
                insert.setNull( 3, java.sql.Types.VARCHAR);
            }
            else
            {
                insert.setString( 3, label);
            }

             insert.executeUpdate();
             insert.close();
         }
         saved = true;
         isModified = false;
         
        {
			// Read back the generated key of the new row
			String getMaxLengthSql = StringDecoder.decode("");
			
			Statement statement = connection.createStatement();
	        ResultSet found = statement.executeQuery( getMaxLengthSql);
			if (  found.next())
			{
				maxLength = new Integer( found.getInt( 1));
			}
			found.close();
			statement.close();
			sortOrder = maxLength;    

	        // Auto-commit is restored only after the commit, so other users of the shared
	        // connection are unaffected.
	        connection.commit();
    	    connection.setAutoCommit( true);
        	return true;
        }
      }
      catch ( SQLException ex)
      {
    	  // Rolling back discards the inserted row, and auto-commit is restored before the
    	  // exception is rethrown.
    	  connection.rollback();
          connection.setAutoCommit( true);
          throw ex;
      }
      finally
      {
         try
         {
            if ( insert != null)
            {
               insert.close();
            }
         }
         catch ( SQLException e)
         {
         }
      }
    }
    
    /**
     * @return boolean
     */
    public boolean update()
        throws SQLException
    {
      // Binds port, name and label as parameters 1 to 3, and the key as parameter 4.
      if ( readOnly )
      {
        return false;
      }

      if ( connection == null )
      {
          return false;
      }

      if ( updateSql == null )
      {
          updateSql = buildUpdateSql();
      }

      PreparedStatement update = null;

      try
      {
        update = connection.prepareStatement( updateSql);
        if( port == null)
        {
            update.setNull( 1, java.sql.Types.INTEGER);
        }
        else
        {
            update.setInt( 1, port.intValue());
        }

        if( name == null)
        {
            update.setNull( 2, java.sql.Types.VARCHAR);
        }
        else
        {
            update.setString( 2, name);
        }
        
		if( label == null)
		{
			update.setNull( 3, java.sql.Types.VARCHAR);
		}
		else
		{
			update.setString( 3, label);
		}

		if( maxLength == null)
		{
			update.setNull( 4, java.sql.Types.INTEGER);
		}
		else
		{
			update.setInt( 4, sortOrder.intValue());
		}
 
        update.executeUpdate();
        update.close();
      }
      catch ( SQLException ex)
      {
         throw ex;
      }
      finally
      {
         try
         {
            if ( update != null)
            {
               update.close();
            }
         }
         catch ( SQLException e)
         {
         }
      }
      // Resynchronises sortOrder with maxLength once the row has been written.
      sortOrder = maxLength;
      saved = true;
      isModified = false;
      return true;
    }
    
	/**
	 * The only constructor that makes the record writable; it leaves saved false until a lookup or
	 * write succeeds.
	 */
	public DbRecord2(Connection conn)
	{
		connection  = conn;
		readOnly     = false;
		isModified = false;
		saved = false;
	}    
    
    /**
     * Build the update SQL statement.
     */
    	protected String buildUpdateSql() 
    	{
    	    // The statement built here must take four parameters in the order update binds them:
    	    // port, name, label, then the key.
    	    final int BUFFER_SIZE = 512;
    	    StringBuffer sql = 
    		new StringBuffer( BUFFER_SIZE);
    	    sql.append( StringDecoder.decode(""));
    		sql.append( StringDecoder.decode(""));
    		sql.append( StringDecoder.decode(""));
    	    return sql.toString();
    	}    

/**
 * Build the lookup SQL statement.
 */    
     protected String buildLookupSql()
    {
        // findById binds one parameter, the key, into this statement.
        final int BUFFER_SIZE = 512;
        StringBuffer sql = new StringBuffer( BUFFER_SIZE);
        sql.append(StringDecoder.decode(""));
        sql.append( StringDecoder.decode(""));
        sql.append( StringDecoder.decode(""));
         return sql.toString();
    }    

    /**
     * Build the insert SQL statement.
     */
    protected String buildInsertSql()
    {
        // The statement built here takes port, name and label as its only parameters; the key
        // comes back from a separate query in insert.
        final int BUFFER_SIZE = 512;
        StringBuffer sql = new StringBuffer( BUFFER_SIZE);
        sql.append( StringDecoder.decode(""));
        sql.append( StringDecoder.decode(""));
        sql.append( StringDecoder.decode(""));

        return sql.toString();
    }

    /**
     * Reports the inherited flag, which findById, insert and update clear.
     */
    @Override
    public boolean isModified()
    {
    	return isModified;
    }
}
