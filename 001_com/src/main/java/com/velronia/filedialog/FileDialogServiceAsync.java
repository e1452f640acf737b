package com.velronia.filedialog;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileDialogServiceAsync {

	// Asynchronous calls for searching
	void searchFiles(String path, String excludeMask, AsyncCallback<String[]> callback);
	
	// Asynchronous calls for browsing
	void listFiles(String path, AsyncCallback<String[]> callback);
	void listRoots(AsyncCallback<String[]> callback);
	void getCurrentDirectory(AsyncCallback<String> callback);
	
}
