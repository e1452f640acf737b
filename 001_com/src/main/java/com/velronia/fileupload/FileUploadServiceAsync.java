/*
 * Client-side async twin of FileUploadService: each call mirrors a service method with an
 * AsyncCallback appended, which receives the result, or Void, once the server replies.
 */
package com.velronia.fileupload;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface FileUploadServiceAsync {
	public void getUploadInfo(AsyncCallback<UploadInfo> callback);
	public void uploadFile(String metaPath, String baseUrl, String downloadPage, AsyncCallback<Void> callback);
	public void getUploadRequest(AsyncCallback<UploadRequest> callback);
	public void deleteFiles(List<String> list, String baseUrl, AsyncCallback<Void> callback);
}
