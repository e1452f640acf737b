package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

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
	
	public void setDbConnection( Connection conn)
	{
		dbConn = conn;
		readOnly = false;
	}

	/** True if the administrator chose the formatted (HTML) editor */
	public boolean usesHtmlEditor()
	{
		return Boolean.valueOf(PVALUE).booleanValue();
	}

	/** Stores the administrator's editor choice, as a new row or over the row that was read */
	public void saveEditorPreference(boolean useHtmlEditor, Connection conn, Integer said)
	{
		setDbConnection(conn);
		SAID = said;
		PNAME = USE_FORMATTED_EDITOR;
		PVALUE = String.valueOf(useHtmlEditor);
		try
		{
			if (fromDB)
				post();
			else
				fromDB = insert();
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		setReadOnly();
	}
}
