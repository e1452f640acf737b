/*
 * Loads a list of ConfigSource records from a query and keeps a position index for moving through
 * them. load, or loadAll, must run first: until then rows is null, so first, last, next and
 * previous return false, size returns -1 and current returns null. add needs that list too,
 * because it appends each newly created record to rows. next and previous move the position by one
 * and refuse to step past either end.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

// This class is used for browsing through a recordset

public class RecordCursor
{
    protected Connection connection;
    protected Vector rows;
    protected int position;

	protected final boolean cacheable = true;
	
	/**
     * @param conn
     */
    public RecordCursor( Connection conn)
    {
      connection = conn;
    }

    public boolean last()
    {
    	if( rows == null)
    	{
    		return false;
    	}
    	// With 5 rows the position becomes 4; with an empty list it becomes -1.
    	position = rows.size() - 1;
    	return true;
    }

    public boolean add( 
    	Integer port, 
    	String name, 
    	String label,
		String _values
    )
    	throws SQLException
    {
    	// The new record is appended only when create reports success, so rows holds only created
    	// or loaded records.
    	ConfigSource cs = new ConfigSource( connection);
    	
    	boolean ok = 
    	cs.create( 
    		port, 
    		name, 
    		label,
			_values
    	);
    	
    	if( ok)
    	{
    		rows.addElement( cs);
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
	public boolean previous()
	{
		if( rows == null)
	    {
    		return false;
	    }

		if( position > 0)
		{
			position --;
			return true;
		}
		else
		{
			return false;
		}
	}
	
    public boolean next()
	{
		if( rows == null)
	    {
    		return false;
	    }

		// With 3 rows, next succeeds from positions 0 and 1 and returns false at 2.
		if( position < rows.size()-1)
		{
			position ++;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean first()
	{
		if( rows == null)
	    {
    		return false;
	    }

		position = 0;
		return true;
	}
	
    /**
     * @param sql
     */
    public int load( String sql)
        throws SQLException
    {
      Statement stmt = null;
      ResultSet found = null;
      final String SELECT_FROM = StringDecoder.decode("");
      String select = SELECT_FROM;
      // A blank argument leaves the base query unchanged, which is how loadAll selects everything;
      // otherwise the argument is appended after a separator fragment.
      if ( sql.trim().length() > 0)
      {
        select += StringDecoder.decode("") + sql;
      }
    	
      try
      {
        stmt = connection.createStatement();
        found = stmt.executeQuery( select);

        // Each call replaces the previous list; the capacity starts at 100 and grows by 100.
        rows = new Vector( 100, 100);

        while( found.next())
        {
           ConfigSource cs = new ConfigSource( connection);
           cs.load( found);
          rows.addElement( cs);
        }
      }
      catch ( SQLException ex)
      {
         throw ex;
      }
      finally
      {
        try
        {
          if ( stmt != null)
          {
            stmt.close();
          }
          if ( found != null)
          {
            found.close();
          }
        }
        catch ( SQLException ex)
        {
          // Not much that can be done here
        }
      }
      // The position is reset so that current points at the first loaded record.
      position = 0;
      return rows.size();
    }

   	public int loadAll() throws SQLException
   	{
   		return load( "");
   	}

	public int size()
	{
		if( rows == null) 
		{	
		  return -1;
		}
		return rows.size();
	}

	public ConfigSource current() 
	{
		if( rows == null) 
		{	
		  return null;
		}
		// After a load that found no rows, elementAt(0) throws, so callers check size first.
		return (ConfigSource) rows.elementAt( position);
	}
}
