/*
 * Declares the server-side operations of a file upload and browsing front end. Every method except
 * reset takes the current HttpServletRequest, and most also take a sync folder and current
 * directory to locate files. Only some declare RetryableException, so callers must handle failures
 * differently per method.
 */
package com.velronia.ajaxfe.service;

import com.velronia.ajaxfe.client.AccessFlags;
import com.velronia.ajaxfe.client.FileEntry;
import com.velronia.ajaxfe.client.FileListing;
import com.velronia.ajaxfe.client.FileOptions;
import com.velronia.ajaxfe.client.FilterSettings;
import com.velronia.ajaxfe.client.FolderItem;
import com.velronia.ajaxfe.client.ItemGroup;
import com.velronia.ajaxfe.client.RecordInfo;
import com.velronia.ajaxfe.client.RetryableException;
import com.velronia.ajaxfe.client.SearchOptions;
import com.velronia.ajaxfe.client.ServerInfo2;
import com.velronia.ajaxfe.client.ToggleState;
import com.velronia.ajaxfe.client.UploadSettings;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A sub class would implement this interface.
 */
public interface AjaxService {
	String getTempFolder(HttpServletRequest req, String dirToSyncFolder, String owner) throws RetryableException;
	FileEntry[] listUploads(HttpServletRequest req, String homeFolder, String clientUploadDir) throws RetryableException;
	/**
	 * The only member without a request parameter, so it runs with no caller context.
	 */
	void reset();
	
	/**
	 * The only method given the HttpServletResponse as well, and it declares no checked exception.
	 */
	UploadSettings handleRequest(HttpServletRequest req, HttpServletResponse resp);
	
	/**
	 * Server and client file names arrive separately, with last-modified time and total size as
	 * longs.
	 */
	FileListing prepareUpload(HttpServletRequest req,
				String dirToSyncFolder, String currentDirectory, String serverFileName, String clientFileName,
				long fileLastModified, long totalFileSize);
	
	ToggleState createFolderResult(HttpServletRequest req, boolean cancelled, String folder, String dirToSyncFolder, String newDirectoryPath);
	String deleteFiles(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String[] filesToDelete) throws RetryableException;
	/**
	 * Takes the same fourteen parameters as configureUpload but returns a RecordInfo and declares
	 * no checked exception.
	 */
	RecordInfo createUploadTask(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, 
			String[] extensions, boolean hideExtensions, int maxUploads, boolean allowMultiple, String hostFileUploadHandler, 
			String headerText, String hintText, String titleText, String fileSelectMessage, String deleteHandler, boolean autoUpload);
	/**
	 * Same parameter list as createUploadTask; returns a String and may throw RetryableException.
	 */
	String configureUpload(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, 
			String[] extensions, boolean hideExtensions, int maxUploads, boolean allowMultiple, String hostFileUploadHandler, 
			String headerText, String hintText, String titleText, String fileSelectMessage, String deleteHandler, boolean autoUpload) throws RetryableException;

	FilterSettings getQuota(HttpServletRequest req, String dirToSyncFolder);
	String getCurrentUser(HttpServletRequest req) throws RetryableException;
	AccessFlags[] getRecentFiles(HttpServletRequest req) throws RetryableException;
	
	/**
	 * Unlike every other method, the cancelled flag comes before the request, so callers must keep
	 * this order.
	 */
	String copyFiles(boolean cancelled, HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String[] filesToContextMenu) throws RetryableException;
	String moveFiles(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String[] filesToContextMenu) throws RetryableException;
	String renameFile(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String newName) throws RetryableException;
	FolderItem[] getVersions(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String getVersionsFor) throws RetryableException;
	/**
	 * The second parameter is named string where siblings use dirToSyncFolder; a FileOptions goes
	 * in and one comes back.
	 */
	FileOptions updateSettings(HttpServletRequest req, String string, String currentDirectory, FileOptions options) throws RetryableException;
	String resolvePath(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String fileToRunOnServer) throws RetryableException;
	ServerInfo2 getUserInfo(HttpServletRequest req);
	String zipFiles(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String downloadAsZipFile, String[] filesToDownload) throws RetryableException;
	/**
	 * Returns nothing and declares no checked exception, so callers get no result from it.
	 */
	void recordEvent(HttpServletRequest req, String dirToSyncFolder, String activity, String description);
	/**
	 * Looks up text by an int resource id and may throw RetryableException.
	 */
	String getMessage(HttpServletRequest req, String dirToSyncFolder, int resourceId) throws RetryableException;
	/**
	 * Takes arrays of sync folders and current directories plus a single currentDirs string, and
	 * declares no checked exception.
	 */
	String searchFiles(HttpServletRequest req, String[] dirToSyncFolders, String currentDirs, String query, String currentDirectories[]);
	SearchOptions getShareLink(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String file, boolean askQuestion);
	ItemGroup getFileInfo(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String path);
	/**
	 * Hands back a java.io.File rather than a name or URL.
	 */
	File getFile(HttpServletRequest req, String dirToSyncFolder, String path);
	String handleFileAction(HttpServletRequest req, String dirToSyncFolder, String currentDirectory, String fileName, String argument) throws RetryableException;
	/**
	 * A parameter named string sits between path and currentDirectory.
	 */
	String getFileUrl(HttpServletRequest req, String dirToSyncFolder, String path, String string, String currentDirectory);
	/**
	 * Reports the check as a boolean instead of throwing.
	 */
	boolean isAllowed(HttpServletRequest req, String dirToSyncFolder, String fileToRunOnServer, String test, String accessCheck);
	String getFolderName(HttpServletRequest req, String dirToSyncFolder) throws RetryableException;
}
