/*
 * The callback the status window calls with its shown file name when the user clicks abort.
 */
package com.velronia.ajaxfu.client;

public interface UploadAbortHandler {

	public void abortUploads(String fieldName);

}
