/*
 * Synchronous GWT RPC contract served at the relative path fileupload: stores comments for named
 * files, aborts uploads given CSRF values and a message, reports upload status and returns
 * configuration.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

@RemoteServiceRelativePath("fileupload")
public interface AjaxFileUploadService extends RemoteService {
  void setFileComment(List<String> fileNames, String commentText);

  void abortUploads(String csrfParam, String csrfToken, String msg);

  UploadingFileStatus getUploadingFileStatus();

  ConfigParamHolder getConfigParameters();
}
