/*
 * Declares the shared state and lifecycle for a database job, while subclasses supply execute,
 * advance, step and reset. The base class holds a connection, position, status, retry and row
 * counters, and ready and done flags, which both start false.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public abstract class AbstractDbJob
{
	protected static String defaultSchema = null;
	protected static String defaultUrl = null;
	protected static String defaultCatalog = null;
	
	protected int position;
	protected int status;
	protected int retryCount;
	protected int maxRows;
	protected Connection connection;
	protected String name;
	protected boolean ownsConnection;
	protected boolean ready;
	protected boolean done;
	
	/**
	 * With no connection passed in, connection stays null and ownsConnection is set to true.
	 */
	public AbstractDbJob()
	{ 
		this.connection = null;
		this.ownsConnection = true;
		this.ready = false;
		this.done = false;
	}
	
	/**
	 * Stores the caller's connection and sets ownsConnection to false, the reverse of the
	 * no-argument constructor.
	 */
	public AbstractDbJob(Connection connection)
	{ 
		this.connection = connection;
		this.ownsConnection = false;
		this.ready = false;
		this.done = false;
	}
	
	public abstract void execute() throws Exception;	
	

	public abstract boolean advance() throws Exception;
	public abstract boolean step() throws Exception;
	public abstract void reset();

	public boolean isReady(){
		return ready;
	}

	public boolean isDone(){
		return done;
	}

	
	

};
