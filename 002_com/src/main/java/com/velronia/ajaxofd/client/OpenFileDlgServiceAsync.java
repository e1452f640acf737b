/*
 * GWT asynchronous counterpart of the open-file dialog service. Each call returns at once and
 * later hands the file, folder or root names, or the path separator, to its AsyncCallback.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface OpenFileDlgServiceAsync {

	// Asynchronous calls for searching
	void getFileNames(String path, String excludeMask, AsyncCallback<String[]> callback);
	
	// Asynchronous calls for browsing
	void getFolderNames(String path, AsyncCallback<String[]> callback);
	void getRootNames(AsyncCallback<String[]> callback);
	void getFileSeparator(AsyncCallback<String> callback);
	
}
