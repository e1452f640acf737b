package com.velronia.wefmanager.config;

/**
 *
 * Keys used for Quick Share.
 * 
 */
public interface QuickShareKeys {
	
	/**
	 * Key for whether an in-house user is uploading a file for Quick Share.
	 */
	String INHOUSE_USER_UPLOADING_FILE_FOR_QS = "InhouseUserUploadingFileForQS";
	
	/**
	 * Key for the Quick Share public link holder.
	 */
	String QS_PUB_LINK_HOLDER = "QSPubLinkHolder"; 

	/**
	 * Key for whether the news has been displayed.
	 */
	String NEWS_HAS_BEEN_DISPLAYED = "NewsHassBeenDisplayed";
	
	
	/**
	 * Key for the name of the Quick Share folder to upload to.
	 */
	String QS_FOLDER_NAME_FOR_UPLOAD = "QSFolderName4Upload";
}
