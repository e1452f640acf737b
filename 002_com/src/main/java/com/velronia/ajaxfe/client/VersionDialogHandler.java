/*
 * Declares the callbacks that a version dialog uses to show messages and download versions.
 */
package com.velronia.ajaxfe.client;

public interface VersionDialogHandler {

	public void showMessage (String title, String message);
	public void downloadVersionedFile(String folderName, int versionNumber, String fileName) ;
}
