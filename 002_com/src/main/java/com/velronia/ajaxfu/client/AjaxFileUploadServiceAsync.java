/*
 * Callback-based counterpart of the upload service for browser code; each method mirrors the
 * synchronous one plus an AsyncCallback, with void results arriving as Void.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface AjaxFileUploadServiceAsync
{
   void setFileComment(List<String> fileNames, String commentText, AsyncCallback<Void> callback);

   void getConfigParameters(AsyncCallback<ConfigParamHolder> callback);

   void getUploadingFileStatus(AsyncCallback<UploadingFileStatus> callback);

   void abortUploads(String csrfParam, String csrfToken, String msg, AsyncCallback<Void> callback);
}
