/*
 * Runs one maintenance pass: refreshes the record cache, tests the database server connection,
 * then logs at level 20000.
 */
package com.velronia.wefmanager;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.records.RecordCache;
import com.velronia.wefmanager.db.DerbyServerManager;
import unnamed.StringDecoder;

/**
 * <b>CleanupTask -</b> <br>
 * This class is used for routine cleanup tasks.
 */
public class CleanupTask implements Runnable {


	@Override
	public void run() {
		
		RecordCache records = RecordCache.getInstance();
		// A null instance skips only this step; the connection test and log still run.
		if(records != null)
			records.refresh();
		
		DerbyServerManager serverManager = DerbyServerManager.getInstance();
		if(serverManager != null)
			serverManager.testConnection();
		
		LoggingFW.log(20000, this, StringDecoder.decode("")); // $NON-NLS-1$

	}

}
