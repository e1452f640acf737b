/*
 * Routes the servlet's RPC calls to an AjaxService delegate, which is a FileManager unless
 * replaced through setDelegate. One lazily created instance is shared by all requests, so the
 * delegate is shared state. Most methods first write a log line keyed by client address and
 * session id. Those that change files also call executeAction once per affected name, which
 * records a journal entry through transferFiles, and only then call the delegate. Journaling is
 * skipped silently when the user, the folder or a contained path cannot be established, and such
 * skips do not stop the delegate call.
 */
package com.velronia.ajaxfe.filemanager;

import com.velronia.ajaxfe.client.RetryableException;
import com.velronia.ajaxfe.client.SearchOptions;
import com.velronia.ajaxfe.client.FileListing;
import com.velronia.ajaxfe.client.FilterSettings;
import com.velronia.ajaxfe.client.ToggleState;
import com.velronia.ajaxfe.client.FileOptions;
import com.velronia.ajaxfe.client.FileEntry;
import com.velronia.ajaxfe.client.ServerInfo;
import com.velronia.ajaxfe.client.UploadSettings;
import com.velronia.ajaxfe.client.RecordInfo;
import com.velronia.ajaxfe.client.FolderItem;
import com.velronia.ajaxfe.client.ItemGroup;
import com.velronia.ajaxfe.client.AccessFlags;
import com.velronia.ajaxfe.service.AjaxService;
import com.velronia.journal.FileOperation;
import com.velronia.journal.JournalManager;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RpcDispatcher {
	private static RpcDispatcher instance = null;

	/**
	 * This is the default delegate. Every forwarding method reads this field at call time, so
	 * setDelegate affects later calls.
	 */
	private AjaxService delegate = new FileManager();
	private static final String EMPTY = "";
	
	// 1. Singleton pattern
	private RpcDispatcher() {}

	/**
	 * The instance is created on the first call and reused afterwards; the private constructor
	 * leaves this as the only way to obtain it.
	 */
	public static RpcDispatcher getInstance() {
		if (instance == null) {
			instance = new RpcDispatcher();
		}

		return instance;
	}

	private String getSessionKey(HttpServletRequest request) {
		// The key combines the client address and session id between looked-up separators.
		// getSession() creates a session if the request has none.
		return new StringBuilder(unnamed.D.k("")).append(ClientAddress.getClientAddress(request)).append(unnamed.D.k(""))
				.append(request.getSession().getId()).append(unnamed.D.k("")).toString();
	}

	private void logRequest(HttpServletRequest request, String path, String filter) {
		String ipAndSessionId = getSessionKey(request);
		// Callers pass a looked-up label as path and their joined arguments as filter, so one line
		// shows who called what with which values.
		LoggingFW.log(10000, EMPTY, new StringBuilder(String.valueOf(ipAndSessionId)).append(unnamed.D.k("")).append(path)
				.append(unnamed.D.k("")).append(filter).toString());
	}

	protected void executeAction(HttpServletRequest request, String path, String filter, String newPath, String fileNames,
			FileOperation op, int activityType) throws RetryableException {
		// The server id comes from a request header. A missing header becomes the text null,
		// because StringBuilder appends a null string that way.
		transferFiles(request, path, filter, newPath, fileNames, op,
				new StringBuilder("").append(request.getHeader(unnamed.D.k(""))).toString(), activityType);
	}

	// Records the file operation in the journal when a user and an existing folder are known
	protected void transferFiles(HttpServletRequest request, String path, String filter, String newPath,
			String fileNames, FileOperation op, String serverId, int activityType) throws RetryableException {
		String user = delegate.getCurrentUser(request);
		// Without a current user nothing is journaled and no error is raised.
		if (user == null) {
			return;
		}

		// The delegate resolves the folder from path and filter; the names below are taken
		// relative to it.
		java.io.File root = delegate.getFile(request, path, filter);
		if (root == null || !root.exists()) {
			return;
		}

		java.io.File source = root;
		java.io.File target = null;
		// A null or blank name leaves the folder itself as the journaled source.
		if (fileNames != null && !EMPTY.equals(fileNames.trim())) {
			source = new java.io.File(root, fileNames);
			// A name such as ../other that resolves outside the folder ends journaling for this
			// call without an error.
			if (!isInside(root, source)) {
				return;
			}
		}
		if (newPath != null && newPath.length() > 0) {
			target = new java.io.File(root, newPath);
			if (!isInside(root, target)) {
				return;
			}
		}
		// Only the journaled copy of the path is changed; root was already resolved from the
		// unmodified value.
		path = FileUtils.removeChar(path, '$');
		JournalManager.getInstance().recordActivity(target, source, op, user, ClientAddress.getClientAddress(request), serverId,
				null, path, activityType);
	}

	private static boolean isInside(File base, File file) {
		try {
			// Canonical paths resolve . and .. segments and symbolic links before the comparison.
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops sibling prefixes from matching: with base /data/a,
			// /data/ab/x fails the check while /data/a/x passes.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			// Paths that cannot be resolved count as outside, so the caller skips journaling.
			return false;
		}
	}

	public RecordInfo createReport(HttpServletRequest request, String path,
			String filename, String[] reportName, boolean ipAddress,
			int expirationDays, boolean noExpiration, String username,
			String password, String email, String notes,
			String template, String report, boolean includeHeader) {

		RecordInfo info = delegate.createUploadTask(request, path, filename,
				reportName, ipAddress, expirationDays, noExpiration, username,
				password, email, notes, template, report, includeHeader);

		try {
			// The label of the created task becomes the journal server id. A null result throws
			// here and is caught below.
			String txnId = new StringBuilder("")
					.append(info.getLabel()).toString();

			// When ipAddress is true, one SHARE_FOLDER entry covers the folder; otherwise each
			// report name gets its own SHARE_FILE entry, all with activity type 0.
			if (ipAddress) {
				transferFiles(request, path, filename, null, EMPTY,
						FileOperation.SHARE_FOLDER, txnId, 0);
			} else {
				for (String fileName : reportName) {
					transferFiles(request, path, filename, null, fileName,
							FileOperation.SHARE_FILE, txnId, 0);
				}
			}
		} catch (final Exception ex) {
			// Journaling failures are logged at level 40000 and never prevent the created task
			// from being returned.
			LoggingFW.log(40000, this, new StringBuilder(unnamed.D.k(""))
					.append(ex.getMessage()).toString());
		}

		return info;
	}

	public String generateReport(HttpServletRequest request, String path, String recordId,
			String[] target, boolean ipAddress, int expirationDays,
			boolean noExpiration, String username, String password,
			String email, String notes, String template, String report,
			boolean includeHeader) throws RetryableException {

		return delegate.configureUpload(request, path, recordId, target,
				ipAddress, expirationDays, noExpiration, username, password,
				email, notes, template, report, includeHeader);
	}

	public ItemGroup getResult(HttpServletRequest request, String uploadId,
			String path, String recordId) {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(uploadId)
				.append(unnamed.D.k("")).append(path).append(unnamed.D.k("")).append(recordId)
				.toString());
		return delegate.getFileInfo(request, uploadId, path, recordId);
	}

	public void setDelegate(AjaxService delegate) {
		// When a delegate is already set, reset() is called on the incoming delegate before it
		// replaces the current one.
		if (this.delegate != null) {
			delegate.reset();
		}
		this.delegate = delegate;
	}

	/**
	 * getClientState, getFilterSettings, listFiles and isAvailable forward directly to the
	 * delegate without logging.
	 */
	public ServerInfo getClientState(HttpServletRequest request) {
		return delegate.getUserInfo(request);
	}
	public FilterSettings getFilterSettings(HttpServletRequest request, String filter) {
		return delegate.getQuota(request, filter);
	}
	public ToggleState listFiles(HttpServletRequest request, boolean sortByDate, String path, String filter, String uploadId) {
		return delegate.createFolderResult(request, sortByDate, path, filter, uploadId);
	}
	public Boolean isAvailable(HttpServletRequest request, String folderId, String uploadId, String password,
			String content) {
		return delegate.isAllowed(request, folderId, uploadId, password, content);
	}
	
	public String saveFiles(boolean append, HttpServletRequest request, String uploadId, String recordId,
			String[] included) throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(uploadId).append(unnamed.D.k("")).append(recordId).append(unnamed.D.k(""))
				.append(FileUtils.joinArray(included, unnamed.D.k(""))).toString());
		String sercerId = "";
		// Each included name gets its own COPY entry with activity type 2. A null or empty array
		// records one entry for the folder itself, since a blank name leaves the folder as source.
		if (included != null && included.length > 0) {
			for (String item : included) {
				executeAction(request, uploadId, recordId, null, item, FileOperation.COPY, 2);
			}
		} else {
			executeAction(request, uploadId, recordId, null, sercerId, FileOperation.COPY, 2);
		}
		return delegate.copyFiles(append, request, uploadId, recordId, included);
	}

	public String removeFiles(HttpServletRequest request, String path, String filter, String[] fileNames)
			throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path).append(unnamed.D.k("")).append(filter).append(unnamed.D.k(""))
				.append(FileUtils.joinArray(fileNames, unnamed.D.k(""))).toString());
		// Follows the same pattern as saveFiles, with REMOVE entries.
		if (fileNames != null && fileNames.length > 0) {
			for (String item : fileNames) {
				executeAction(request, path, filter, null, item, FileOperation.REMOVE, 2);
			}
		} else {
			executeAction(request, path, filter, null, "", FileOperation.REMOVE, 2);
		}
		return delegate.removeFiles(request, path, filter, fileNames);
	}

	public SearchOptions getFilePrefix(HttpServletRequest request, String path, String filter, String item,
			boolean includeArchived) {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path).append(unnamed.D.k("")).append(filter).append(unnamed.D.k(""))
				.append(item).toString());
		return delegate.getShareLink(request, path, filter, item, includeArchived);
	}
	
	public UploadSettings getContext(HttpServletRequest request, HttpServletResponse response) {
		return delegate.handleRequest(request, response);
	}

	public String getText(HttpServletRequest request, String path, int filePermission) throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path).append(unnamed.D.k("")).append(filePermission).toString());
		return delegate.getMessage(request, path, filePermission);
	}

	public FileListing getProgress(HttpServletRequest request, String path, String fileName, String zipName, String fileNames,
			long startTime, long endTime) {
		// Only path, file name and zip name are logged; the names string and the two times go to
		// the delegate unlogged.
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path).append(unnamed.D.k("")).append(fileName)
				.append(unnamed.D.k("")).append(zipName).toString());
		return delegate.prepareUpload(request, path, fileName, zipName, fileNames, startTime, endTime);
	}

	public String processFiles(HttpServletRequest request, String shareId, String recordId, String fileId,
			String[] targetFileNames) throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(shareId).append(unnamed.D.k("")).append(recordId).append(unnamed.D.k(""))
				.append(FileUtils.joinArray(targetFileNames, unnamed.D.k(""))).toString());
		// Unlike saveFiles and removeFiles, a null or empty array records nothing here. fileId is
		// passed as the new path, so each entry also carries a target under the folder.
		if (targetFileNames != null) {
			for (String item : targetFileNames) {
				executeAction(request, shareId, recordId, fileId, item, FileOperation.ZIP, 0);
			}
		}
		return delegate.zipFiles(request, shareId, recordId, fileId, targetFileNames);
	}

	public String searchFiles(HttpServletRequest request, String[] uploadIds,
			String path, String filter, String[] content) {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path)
				.append(unnamed.D.k("")).append(filter).append(unnamed.D.k(""))
				.append(FileUtils.joinArray(content, unnamed.D.k(""))).toString());
		return delegate.searchFiles(request, uploadIds, path, filter, content);
	}

	public String renameFile(HttpServletRequest request, String path,
			String filter, String newFileName) throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path)
				.append(unnamed.D.k("")).append(filter).append(unnamed.D.k("")).append(newFileName)
				.toString());
		// The new name is journaled as the source file under the folder, with activity type 0,
		// before the delegate performs the rename.
		executeAction(request, path, filter, null, newFileName, FileOperation.RENAME, 0);
		return delegate.renameFile(request, path, filter, newFileName);
	}

	public String readFiles(HttpServletRequest request, String path, String filter, String[] fileIds)
			throws RetryableException {
		// No log line or journal entry is written for this call.
		return delegate.deleteFiles(request, path, filter, fileIds);
	}

	public FileEntry[] listEntries(HttpServletRequest request, String scrollToId, String entryFilterValue)
			throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(scrollToId).append(unnamed.D.k("")).append(entryFilterValue)
				.toString());
		return delegate.listUploads(request, scrollToId, entryFilterValue);
	}

	/**
	 * getFolder, getDetails, getVolumes, getValue and updateFile forward straight to the delegate
	 * without logging or journaling.
	 */
	public String getFolder(HttpServletRequest request, String site, String urlName)
			throws RetryableException {
		return delegate.getFolder(request, site, urlName);
	}

	public String getDetails(HttpServletRequest request, String path) throws RetryableException {
		return delegate.getFolderName(request, path);
	}

	public AccessFlags[] getVolumes(HttpServletRequest request) throws RetryableException {
		return delegate.getRecentFiles(request);
	}

	public String getValue(HttpServletRequest request, String path, String filter, String originalName,
			String newName) {
		return delegate.getFileUrl(request, path, filter, originalName, newName);
	}

	public void updateFile(HttpServletRequest request, String path, String filter, String fileName)
			throws RetryableException {
		delegate.recordEvent(request, path, filter, fileName);
	}

	public FolderItem[] getEntries(HttpServletRequest request, String path, String filter, String fileName)
			throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path).append(unnamed.D.k("")).append(filter).append(unnamed.D.k(""))
				.append(fileName).toString());
		return delegate.getVersions(request, path, filter, fileName);
	}

	public String deleteFile(HttpServletRequest request, String path, String filter, String fileName, String versionId)
			throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path).append(unnamed.D.k("")).append(filter).append(unnamed.D.k(""))
				.append(fileName).append(unnamed.D.k("")).append(versionId).toString());
		// fileName becomes the journal target and versionId the source; a blank versionId makes
		// the folder itself the source.
		executeAction(request, path, filter, fileName, versionId, FileOperation.DELETE, 0);
		return delegate.createFolder(request, path, filter, fileName, versionId);
	}

	public String moveFile(HttpServletRequest request, String path, String filter, String newUuid)
			throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path).append(unnamed.D.k("")).append(filter).append(unnamed.D.k(""))
				.append(newUuid).toString());
		// The new id is journaled as the source under the folder with activity type 1.
		executeAction(request, path, filter, null, newUuid, FileOperation.MOVE, 1);
		return delegate.resolvePath(request, path, filter, newUuid);
	}

	public FileOptions getItem(HttpServletRequest request, String path, String filter,
			FileOptions settings) throws RetryableException {
		logRequest(request, unnamed.D.k(""), new StringBuilder(unnamed.D.k("")).append(path).append(unnamed.D.k("")).append(filter).toString());
		// One folder-level UPDATE_SETTINGS entry with activity type 2 precedes the delegate's
		// update.
		executeAction(request, path, filter, null, "", FileOperation.UPDATE_SETTINGS, 2);
		return delegate.updateSettings(request, path, filter, settings);
	}

}
