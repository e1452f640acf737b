package com.velronia.commons.util.net;

public interface LineCallback {

	// Called for each new line received.
	public void onLine(String newLine);

	
	// Called to report an error to the caller.
	public void onError(String anyMsg);
}
