/*
 * GWT RPC contract served at the relative path fileupload: it fetches upload info and request
 * settings, starts an upload from a metadata path, and deletes listed files under a base URL.
 */
package com.velronia.fileupload;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

@RemoteServiceRelativePath("fileupload")
public interface FileUploadService extends RemoteService {
	public UploadInfo getUploadInfo();
	public void deleteFiles(List<String> list, String baseUrl);
	public void uploadFile(String metaPath, String baseUrl, String downloadPage);
	public UploadRequest getUploadRequest();
}
