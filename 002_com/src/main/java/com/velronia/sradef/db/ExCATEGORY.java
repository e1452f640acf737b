/*
 * Extends the category record with operations that share its inherited connection, readOnly, valid
 * and dirty state. flattenRecord and inflate turn the five fields into a delimited string and
 * back. getFullQualifiedName walks the PARENTTREE ancestors by fetching each one by key, and
 * fetchByCategoryName loads a record by name and an optional site. delete removes dependent rows
 * before calling the inherited delete, and setReadOnly drops the connection so later fetches
 * return false.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.SradefFileUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class ExCATEGORY 
	extends DaoCATEGORY
{
	public final static String ROOT_TREE	= "";

	public ExCATEGORY(){}

	public ExCATEGORY( Connection conn)
	{
		super( conn);
	}

	public void setReadOnly()		
	{
		dbConn = null;
		readOnly = true;
	}

	public int getPageCount()
	{
		// The count query is a decoded prefix followed by CATID; on an SQLException the error is
		// logged and 0 is returned.
		StringQuery query = new StringQuery( dbConn);
		int pageCount = 0;
		
		try
		{
			pageCount = query.countRows( StringDecoder.decode("") + CATID.intValue());
		}
		catch( SQLException e)
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
		
		return pageCount;
	}

	// ---------------------------------------------------------------------------


	public String flattenRecord( String pipeString)
	{
		// Every field is followed by pipeString, the last one included, and a null field is
		// written as the decoded empty marker; with "|", CATID 4 and PARENTID 1 the output begins
		// "4|1|" and holds five separators.
		StringBuffer sb = new StringBuffer();
			
		String empty = StringDecoder.decode("");
		sb.append( CATID == null ? empty : CATID.toString());
		sb.append( pipeString );
		sb.append( PARENTID == null ? empty : PARENTID.toString());
		sb.append( pipeString );
		sb.append( DESCRIPTION == null ? empty: DESCRIPTION.toString());
		sb.append( pipeString );
		sb.append( PARENTTREE == null ? empty : PARENTTREE);
		sb.append( pipeString );
		sb.append( SITENAME == null ? empty : SITENAME.toString());
		sb.append( pipeString );
			
		return sb.toString();
	}

	public String inflate( String str, String delimiter)
	{
		Tokenizer tokenizer = new Tokenizer( str, delimiter, true);

		// With fewer than five tokens no field changes and the input is returned behind a decoded
		// prefix; a successful parse returns null.
		if( tokenizer.countTokens() < 5)
			return StringDecoder.decode("") + str;

		String empty = StringDecoder.decode("");
			
		// A token equal to the empty marker becomes null, except PARENTID, which becomes -1; a
		// non-numeric CATID or PARENTID token throws NumberFormatException.
		CATID = tokenizer.tokenAt( 0).equals( empty) 
			? null : (new Integer( tokenizer.tokenAt( 0)));
		PARENTID = tokenizer.tokenAt( 1).equals( empty) 
			? new Integer( -1) : (new Integer( tokenizer.tokenAt( 1)));
		DESCRIPTION = tokenizer.tokenAt( 2).equals( empty) 
			? null : (tokenizer.tokenAt( 2));
		PARENTTREE = tokenizer.tokenAt( 3).equals( empty) 
			? null : (tokenizer.tokenAt( 3));
		SITENAME = tokenizer.tokenAt( 4).equals( empty) 
			? null : (tokenizer.tokenAt( 4));
		return null;
	}

	@Override
	public boolean delete() throws SQLException
	{
		// remove dependent rows before the category record itself
		String sqlString = StringDecoder.decode("") + CATID.intValue();
		// The dependent rows, keyed by CATID, are removed first, so the inherited delete runs only
		// if this update returned without throwing.
		Statement stmt = dbConn.createStatement();
		stmt.executeUpdate( sqlString);
		stmt.close();
		                                                                                                                                              
		// delete the category record...
		return super.delete();
	}
	

	/** 
	 * Computes and returns the complete name of the current category in the format
	 * of the fully qualified adress.
	 * @param delimiter	Delimeter to separate the parent and children
	 * @return Full name of the category starting with top level.
	 */
	public String getFullQualifiedName( String delimiter)
	{
		StringBuffer sb = new StringBuffer();
		Tokenizer tk = new Tokenizer( PARENTTREE, StringDecoder.decode(""));
		ExCATEGORY prevCat;

		// The loop starts at index 1, so the first PARENTTREE token is skipped; with ancestors A
		// and B, delimiter "/" and this description C the result is "A/B/C", and ancestors that
		// are not found or fail are left out.
		for( int i=1; i<tk.countTokens(); i++)
		{
			prevCat = new ExCATEGORY( dbConn);
			try
			{
				if( prevCat.fetchByPk( new Integer( tk.tokenAt( i))))
				{
					if( sb.length() > 0)
						sb.append( delimiter);
					sb.append( prevCat.getDESCRIPTION());
				}
			}
			catch( SQLException e)
			{
				LoggingFW.log( 40000, this, e.getMessage(), e );
			}
		}
		if( sb.length() > 0)
			sb.append( delimiter);
		sb.append( getDESCRIPTION());
		return sb.toString();
	}
	
	/**
	 * Return false if a fetch was not performed or no matching record was found.
	 */
	public boolean fetchByCategoryName( String categoryName, String siteName)
	throws SQLException
	{
		if( readOnly)
			return false;
			
		PreparedStatement prepStatement = null;
		boolean bRet = false;
		ResultSet rs = null;
			
		if( dbConn == null)
			return false;
			
		// The site name, when given, is a parameter of the query
		boolean bySite = siteName != null && siteName.trim().length() > 0;
		String sqlString = StringDecoder.decode("") + 
				(bySite ? StringDecoder.decode("") : SradefFileUtils.trimmedOrEmpty( siteName));
			
		try 
		{
			prepStatement = dbConn.prepareStatement( sqlString);
			// The name is bound in lower case; a null name is bound as SQL NULL.
			if( categoryName == null)
				prepStatement.setNull( 1, java.sql.Types.VARCHAR);
			else
				prepStatement.setString( 1, categoryName.toLowerCase() );
			// The second parameter is bound only when a non-blank site name was given.
			if( bySite)
				prepStatement.setString( 2, siteName);

			rs = prepStatement.executeQuery();
			if( rs.next())
			{
				fillFromResultSet( rs);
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
					rs.close();
				if( prepStatement != null)
					prepStatement.close();
			}
			catch( SQLException e){}
		}

		// valid becomes true even when no row matched, so callers must check the returned flag
		// rather than isValid().
		valid = true;
		dirty = false;		
		return bRet;
	}
}
