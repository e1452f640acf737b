/*
 * Callback contract: receive one record for each file access, and report a name for the listener.
 */
package com.velronia.commons.fileaccess;

public interface FileAccessListener {

	public void onFileAccess( FileAccessRecord far);
	public String getListenerName();
}
