/*
 * Holds a remote category record and its local counterpart for syncing; the remote side starts as
 * a record built from null, and the local side stays null until setLocal.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExCATEGORY;

public class CategorySyncHolder {
	
	private ExCATEGORY remoteCategory = new ExCATEGORY(null);
	private ExCATEGORY localCategory  = null;
	
	public void setRemote( ExCATEGORY newRemoteCategory ){
		remoteCategory = newRemoteCategory;		
	}

	public void setLocal(ExCATEGORY category) {
		localCategory = category;			
	}
	
	public ExCATEGORY getLocal(){
		return localCategory;
	}
	
	public ExCATEGORY getRemote(){
		return remoteCategory;
	}
	
}
