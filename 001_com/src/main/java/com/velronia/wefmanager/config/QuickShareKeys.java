/*
 * Holds four constant string keys, exposed through an interface so implementing classes can use
 * them unqualified.
 */
package com.velronia.wefmanager.config;

public interface QuickShareKeys {

	String inhouseUploadFileForQsKey = "InhouseUserUploadingFileForQS";
	
	String qsPubLinkHolderKey = "QSPubLinkHolder";
	
	String newsDisplayedKey = "NewsHassBeenDisplayed"; 
	
	String qsFolderNameForUploadKey = "QSFolderName4Upload";
	
}
