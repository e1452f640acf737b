package com.velronia.commons.net.httpclient;

interface Callback
{
	/**
	 * Notifies when the job is done
	 */
	public void notifyDone();
	
}
