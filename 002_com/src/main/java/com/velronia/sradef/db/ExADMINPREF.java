/*
 * Adds a caller-set fromDB flag to the admin preference record and lets the record drop its
 * database connection or attach one after construction.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class ExADMINPREF 
	extends DaoADMINPREF 
{
	
	public static final String USE_FORMATTED_EDITOR = "FormattedEditor";
	
	protected boolean fromDB;

	public void setFromDB( boolean fromDB)
	{
		this.fromDB = fromDB;
	}
	public boolean isFromDB()
	{
		return fromDB;
	}
	public ExADMINPREF( Connection conn)
	{
		super( conn);
	}
	public ExADMINPREF(){}
	
	public void setReadOnly()		
	{
		dbConn = null;
		readOnly = true;
	}
	
	/**
	 * Attaching a connection also clears the read-only flag.
	 */
	public void setDbConnection( Connection conn)
	{
		dbConn = conn;
		readOnly = false;
	}
}
