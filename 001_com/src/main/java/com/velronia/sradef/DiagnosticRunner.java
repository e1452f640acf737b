package com.velronia.sradef;

import com.velronia.util.FileUtils;
import com.velronia.pool.ConnectionPool;
import com.velronia.logging.Logger2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Interactive console for exercising the database connection pool. Each
 * prompted command either runs test queries or reports on and maintains the
 * pool.
 */
public class DiagnosticRunner
	{
	/**
	 * Prompts for one command and runs it.
	 * 
	 * @return false when the prompt asks to stop, else true
	 */
	@SuppressWarnings("unused")
    private boolean runCommand()
		{
		String cmd;
		if ( (cmd = FileUtils.prompt(unnamed.D.k(""), unnamed.D.k(""))).equals(unnamed.D.k("")))
			{
			return false;
			}

		if ( cmd.equals(""))	rt();
		else if ( cmd.equals(unnamed.D.k("")))	{ for ( int i = 0; i < 10; i++) rt(); }
		else if ( cmd.equals(unnamed.D.k("")))	{ for ( int i = 0; i < 100; i++) rt(); }
		else if ( cmd.equals(unnamed.D.k("")))	{ for ( int i = 0; i < 1000; i++) rt(); }
		else if ( cmd.equals(unnamed.D.k("")))
			{
			System.out.println(unnamed.D.k("") + ConnectionPool.getInstance().countInUse() + unnamed.D.k("") + ConnectionPool.getInstance().getPooledCount()); 
			}
		else if ( cmd.equals(unnamed.D.k("")))		{ System.gc(); }
		else if ( cmd.equals(unnamed.D.k("")))  { FileUtils.runAction(unnamed.D.k("")); }
		else if ( cmd.equals(unnamed.D.k(""))) { ConnectionPool.getInstance().closeIdleConnections(); }
		else
			{
			System.out.println(unnamed.D.k(""));
			}
		return true;
		}

	/** Runs one test query on a pooled connection. */
	private void rt()
		{
		Connection conn = null;
		try
			{
			conn = ConnectionPool.getInstance().getConnection();
			}
		catch (SQLException e2)
			{
			Logger2.logException(40000, this, e2.getMessage(), e2);
			return;
			}
		try 
			{
			Statement stmt = conn.createStatement();
			stmt.executeQuery(unnamed.D.k("")).next();
			}
		catch (Exception e)
			{
			Logger2.logException(40000, this, e.getMessage(), e);
			}
		finally
			{
			ConnectionPool.getInstance().releaseConnection(conn);
			}
		
		}

	private void runLoop()
		{
		DiagnosticRunner dr = this;
		while(dr.runCommand())
			{
			System.out.println(unnamed.D.k(""));
			}
		}

	}
