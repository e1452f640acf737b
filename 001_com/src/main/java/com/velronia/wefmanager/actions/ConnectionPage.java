package com.velronia.wefmanager.actions;

import com.velronia.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.SyBaseServlet;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class is intended for servlets where a connection is needed. This class
 * then moves the methods to obtain a connection and return the connection to
 * the pool, in one place.
 */
public abstract class ConnectionPage extends BaseDiagnosticServlet {
	
	
	protected abstract boolean doWithConnection( Connection conn ) throws SQLException;
	

	@Override
	public boolean handleRequest() {

		Connection conn = null;
		
		try {
			conn = ConnectionPool.getInstance().getConnection();
		}catch( SQLException sq ) {
			LoggingFW.log(40000, this, SyBaseServlet.decode("") + sq.getMessage()
					);
			this.showErrorPage();
			return true;
		}
		
		try {
			this.doWithConnection(conn);
		}catch( Throwable t ) {
			LoggingFW.log(40000, this, SyBaseServlet.decode("") + t.getMessage());
		}finally {
			ConnectionPool.getInstance().release(conn);
		}
		return true;
	}
	
}
