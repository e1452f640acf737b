/*
 * Declares two callbacks: one shows a status with a message, the other aborts uploads for an
 * upload ID.
 */
package com.velronia.ajaxfe.client;

public interface UploadAbortHandler {

	public void showMessage( String status, String message );
	public void abortUploads( String uploadID );
	
}
