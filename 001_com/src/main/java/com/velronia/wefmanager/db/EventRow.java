/*
 * Stores imported journal events; both constructors only defer to RecordDao, one passing a
 * Connection.
 */
package com.velronia.wefmanager.db;

import java.sql.Connection;

public class EventRow extends RecordDao {
	public EventRow() {
	}
	public EventRow(Connection con){
		super(con);
	}	
}
