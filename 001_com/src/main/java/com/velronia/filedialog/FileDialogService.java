/*
 * GWT RPC interface served at the relative path openfiledlg; the client reaches it through its
 * async counterpart to list roots and files, fetch the separator string and search.
 */
package com.velronia.filedialog;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("openfiledlg")
public interface FileDialogService extends RemoteService {

	// Synchronous call for browsing  
	public String[] listRoots();
	public String[] listFiles(String path);
	public String getCurrentDirectory();
	
	// Synchronous call for searching
	public String[] searchFiles(String path, String excludeMask);
}
