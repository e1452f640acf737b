package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface OpenFileDlgServiceAsync {
	void getFileNames(String path, String extensions, AsyncCallback<String[]> callback);
	void getRootNames(AsyncCallback<String[]> callback);
	void getFileSeparator(AsyncCallback<String> callback);
	void getFolderNames(String path, AsyncCallback<String[]> callback);
}
