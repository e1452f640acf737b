/*
 * GWT RPC contract, served at the relative path openfiledlg, for listing roots, folders and files
 * by path, and for the server's file separator.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("openfiledlg")
public interface OpenFileDlgService extends RemoteService {
	String[]   getFileNames     (String path, String extensions);
	String[]   getRootNames     ();
	String     getFileSeparator ();
	String[]   getFolderNames   (String path);
}
