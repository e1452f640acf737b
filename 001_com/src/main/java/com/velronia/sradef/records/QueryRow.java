/*
 * Holds a database row whose connection release drops, also making it read-only, and setConnection
 * restores, making it writable; the locked flag is only stored and returned.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

public class QueryRow extends DbRecord2 {
	public static final String FORMATTED_EDITOR = "FormattedEditor";
	
	/**
	 * Starts false, as no constructor sets it.
	 */
	protected boolean locked;

	public boolean isLocked() {
		return locked;
	}
	
	/**
	 * Constructor
	 */
	public QueryRow(Connection c) {
		super(c);
	}

	/**
	 * Constructor
	 */
	public QueryRow() {}

	/**
	 * Releases connection
	 *
	 */
	public void release() {
		connection = null ;
		readOnly = true ;
	}
	
	/**
	 * Attaches a connection and makes the row writable
	 */
	public void setConnection(Connection c) {
		connection = c ;
		readOnly = false ;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
