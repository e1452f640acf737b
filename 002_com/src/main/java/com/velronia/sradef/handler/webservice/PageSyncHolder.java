/*
 * Carries a page's remote id and a new-record flag during sync; they default to 0 and false until
 * they are set.
 */
package com.velronia.sradef.handler.webservice;

public class PageSyncHolder {
	
	private int remoteId;
	private boolean newRecord;
	
	/* Set */
	
	public void setRemoteId(int i) {
		remoteId = i;
	}

	public void setNew(boolean isNew) {
		newRecord = isNew;			
	}


	/* Get */
	
	public boolean isNew() {
		return newRecord;
	}
	
	public int getRemoteId(){
		return remoteId;
	}
	
}
