package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DynamicPagesSetup {
	
	/**
	 * Runs a count query for the upper-cased table name and executes the
	 * given statement when the count is zero
	 * 
	 * @param table Name used in the count query
	 * @param createQuery The statement to run when the count is zero
	 * @return TRUE if the statement was executed, FALSE otherwise
	 * @throws VelroniaException
	 */
	protected boolean createIfMissing(String table, String createQuery) throws VelroniaException {
		Connection dbConnection; 
		try { dbConnection = ConnectionPool.getInstance().getConnection(); }
		catch ( SQLException s ) { throw new VelroniaException(StringDecoder.decode(""), s); }

		try {
			StringBuffer sFinalDef = new StringBuffer();
			
			// Count query for the upper-cased table name
			sFinalDef.append(StringDecoder.decode(""));
			sFinalDef.append(table.toUpperCase());
			sFinalDef.append("");
			String sDef = sFinalDef.toString();

			Statement statement = dbConnection.createStatement();
			try {
				ResultSet rs = statement.executeQuery(sDef);
				rs.next();
				int iCount = rs.getInt(1);
				rs.close();
				statement.close();
				
				// Nothing counted: run the given statement
				if (iCount == 0) {
					statement = dbConnection.createStatement();
					statement.executeUpdate(createQuery);
					statement.close();
					return true;
				}
			}
			catch ( SQLException s ) { LoggingFW.log(40000, this, s.getMessage(), s); }
		}
		catch ( SQLException s ) { throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(s.getMessage()).toString(), s); }
		finally { ConnectionPool.getInstance().discard(dbConnection); }		
		return false;
	}
	
	
	/**
	 * Inserts the initial row when the query finds none, then runs the
	 * follow-up statements whose test queries fail
	 * 
	 * @throws VelroniaException
	 */
	private void applyInitialChanges() throws VelroniaException {
		StringBuffer sDef=new StringBuffer(136);

		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode(""));
		insertIfEmpty( StringDecoder.decode(""), sDef.toString());
		
		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString()) ) {
			LoggingFW.log( 20000, this, StringDecoder.decode("") );
		}
		
		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString()) ) {
			LoggingFW.log( 20000, this, StringDecoder.decode("") );
		}

		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString()) ) {
			LoggingFW.log( 20000, this, StringDecoder.decode("") );
		}

		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString()) ) {
			LoggingFW.log( 20000, this, StringDecoder.decode("") );
		}
	}

	/**
	 * Checks whether the query built around the given clause returns any row
	 * 
	 * @param whereClause Text placed into the query
	 * @return TRUE if a row is returned, FALSE otherwise
	 * @throws VelroniaException
	 */
	public boolean rowExists( String whereClause ) throws VelroniaException {
		boolean rowExists=true;

		Connection dbConnection; 
		try { dbConnection = ConnectionPool.getInstance().getConnection(); }
		catch ( SQLException s ) { throw new VelroniaException(StringDecoder.decode(""), s); }

		try {
			whereClause = new StringBuilder(StringDecoder.decode("")).append(whereClause).append(StringDecoder.decode("")).toString();
			// Test to see if any rows exists in the table
			Statement statement = dbConnection.createStatement();
			ResultSet rs = statement.executeQuery(whereClause);
			if ( rs.next() == false ) rowExists=false;
			rs.close();
			statement.close();
		}
		catch ( SQLException s ) { throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(s.getMessage()).toString(), s); }
		finally { ConnectionPool.getInstance().discard(dbConnection); }		
		return rowExists;
	}
	
	
	/**
	 * Inserts the page rows when the queries find none, runs the follow-up
	 * statements whose test queries fail and finishes with a count check
	 * 
	 * @throws VelroniaException
	 */
	private void createPageTables() throws VelroniaException {
		StringBuffer sDef=new StringBuffer(222);
		
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode(""));
		insertIfEmpty(StringDecoder.decode(""), sDef.toString());
		if ( insertIfEmpty(StringDecoder.decode(""), sDef.toString())) { LoggingFW.log( 20000, this, StringDecoder.decode("") ); }

		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString())) { LoggingFW.log( 20000, this, StringDecoder.decode("") ); }
		
		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString())) { LoggingFW.log( 20000, this, StringDecoder.decode("") ); }
		
		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString())) { LoggingFW.log( 20000, this, StringDecoder.decode("") ); }
		
		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString())) { LoggingFW.log( 20000, this, StringDecoder.decode("") ); }
		
		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString())) { LoggingFW.log( 20000, this, StringDecoder.decode("") ); }
			
		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		createIfMissing(StringDecoder.decode(""), sDef.toString());
	}
	

	/**
	 * Inserts the settings row when the query finds none, then runs the
	 * count check
	 * 
	 * @throws VelroniaException
	 */
	private void createSettingsTable() throws VelroniaException {
		StringBuffer sDef=new StringBuffer(197);
		
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode(""));
		insertIfEmpty(StringDecoder.decode(""), sDef.toString());

		createIfMissing(StringDecoder.decode(""), StringDecoder.decode(""));	
	}
	
	/**
	 * Inserts the access row when the query finds none
	 * 
	 * @throws VelroniaException
	 */
	private void createAccessTable() throws VelroniaException {
		StringBuffer sDef=new StringBuffer(182);
		
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode(""));
		insertIfEmpty(StringDecoder.decode(""), sDef.toString());
	}

	
	
	/**
	 * Inserts the counter row when the query finds none
	 * 
	 * @throws VelroniaException
	 */
	private void createCounterTable() throws VelroniaException {
		StringBuffer sDef=new StringBuffer(263);
		
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode(""));
		insertIfEmpty(StringDecoder.decode(""), sDef.toString());
	}

	/**
	 * Inserts the session row when the query finds none, then runs the
	 * follow-up statement if its test query fails
	 * 
	 * @throws VelroniaException
	 */
	private void createSessionTable() throws VelroniaException {
		StringBuffer sDef=new StringBuffer(62);
		
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode(""));
		insertIfEmpty(StringDecoder.decode(""), sDef.toString());

		sDef.setLength(0);
		sDef.append(StringDecoder.decode(""));
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), sDef.toString()) ) { LoggingFW.log( 20000, this, StringDecoder.decode("") ); }
	}

	
	
	/**
	 * The purpose of this method is to check to see if a specific query fails on a table.
	 * 
	 * @param table Name of the table to be tested
	 * @param columnName Name of the column to be tested
	 * @param alterRequest The command to issue on failure
	 * @return TRUE if the command is executed, FALSE otherwise
	 * @throws VelroniaException
	 */
	protected boolean executeIfQueryFails( String table, String columnName, String alterRequest ) throws VelroniaException {
		Connection dbConnection=null; 
		
		try { dbConnection = ConnectionPool.getInstance().getConnection(); }
		catch ( SQLException s ) { throw new VelroniaException(StringDecoder.decode(""), s); }

		boolean executed=false;
		try {
			StringBuffer sFinalDef = new StringBuffer();
			
			// Test query on the column and table; a failure means the command is needed
			sFinalDef.append(StringDecoder.decode(""));
			sFinalDef.append(columnName);
			sFinalDef.append(StringDecoder.decode(""));
			sFinalDef.append(table);
			sFinalDef.append(StringDecoder.decode(""));
			String sDef = sFinalDef.toString();

			Statement s = dbConnection.createStatement();
			ResultSet rs;
			try {
				rs = s.executeQuery(sDef);
				rs.close();
			}
			catch ( SQLException x ) { 
				s.executeUpdate(alterRequest);
				executed=true;
			}
			s.close();	
		}
		catch ( SQLException s ) { throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(s.getMessage()).toString(), s); }
		finally { ConnectionPool.getInstance().discard(dbConnection); }	
		return executed;
	}

	
	
	

	/**
	 * Inserts the log row when the query finds none
	 * 
	 * @throws VelroniaException
	 */
	private void createLogTable() throws VelroniaException {
		StringBuffer sDef=new StringBuffer(174);
		
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode(""));
		insertIfEmpty(StringDecoder.decode(""), sDef.toString());
	}
	
	
	/**
	 * The purpose of this method is to create the required tables
	 * @throws VelroniaException
	 */
	public void initialize() throws VelroniaException {
		if ( StaticConfig.getInstance().isDynamicPages() == false ) return;
		applyInitialChanges();
		createPageTables();
		createSessionTable();
		createAccessTable();
		createCounterTable();
		createLogTable();
		createSettingsTable();
		seedDefaultPages();
	}
	
	
	
	/**
	 * Inserts the default pages when the query finds none; inserts them again
	 * if the follow-up statement had to be executed
	 * 
	 * @throws VelroniaException
	 */
	private void seedDefaultPages() throws VelroniaException {
		StringBuffer sDef=new StringBuffer(599);
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append(StringDecoder.decode("")).append("\r\n");
		sDef.append("\r\n");
		sDef.append(StringDecoder.decode(""));
		insertIfEmpty(StringDecoder.decode(""), sDef.toString());
	
		if ( executeIfQueryFails(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")) ) {
			insertIfEmpty(StringDecoder.decode(""), sDef.toString());
		} 
	}

	
	/**
	 * The purpose of this method is to check whether the query built for a table
	 * returns any rows. If rows do not exist, it runs the specified SQL.
	 * 
	 * @param table The table name
	 * @param sDef The SQL to run. In case no rows are returned from the query, this SQL is executed
	 * @return TRUE if the SQL was executed, FALSE otherwise
	 * @throws VelroniaException
	 */
	protected boolean insertIfEmpty( String table, String sDef ) throws VelroniaException {
		boolean ranInsert=false;

		Connection dbConnection; 
		try { dbConnection = ConnectionPool.getInstance().getConnection(); }
		catch ( SQLException s ) { throw new VelroniaException(StringDecoder.decode(""), s); }

		try {
			table = new StringBuilder(StringDecoder.decode("")).append(table).append(StringDecoder.decode("")).toString();
			
			// Test to see if any rows exists in the table
			Statement statement = dbConnection.createStatement();
			ResultSet rs = statement.executeQuery(table);
			if ( rs.next() == false ) {
				rs.close();
				statement.executeUpdate(sDef);
				ranInsert=true;
			} else {
				rs.close();
			}
			statement.close();
		}
		catch ( SQLException s ) { throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(s.getMessage()).toString(), s); }
		finally { ConnectionPool.getInstance().discard(dbConnection); }		
		return ranInsert;
	}

}// DynamicPagesSetup
