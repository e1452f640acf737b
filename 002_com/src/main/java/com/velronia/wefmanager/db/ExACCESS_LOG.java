package com.velronia.wefmanager.db;

import java.sql.Connection;

/** 
 * Extended Data Object for table: ACCESS_LOG
**/
public class ExACCESS_LOG extends DaoACCESS_LOG {


	public ExACCESS_LOG() {
		super ();
	}

	public  ExACCESS_LOG(Connection connection) {
		super (connection);
	}

}
