/*
 * Runnable that shuts down the database through the sradef DerbyServerManager singleton, calls
 * checkConnection on the wefmanager DerbyServerManager, and then logs a message. Each manager is
 * used only if its getInstance returns non-null.
 */
package com.velronia.wefmanager;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class Shutdown implements Runnable {

	@Override
	public void run() {
		/*
		 * Shutdown the derby server
		 */
		com.velronia.sradef.db.DerbyServerManager server1 = 
			com.velronia.sradef.db.DerbyServerManager.getInstance();
		if ( server1 != null ) {
			server1.shutdownDatabase();
		}
		
		com.velronia.wefmanager.db.DerbyServerManager server2 = 
				com.velronia.wefmanager.db.DerbyServerManager.getInstance();
			if ( server2 != null ) {
				server2.checkConnection();
			}
			
		LoggingFW.log( 20000, this, StringDecoder.decode(""));            
	}
	
}
