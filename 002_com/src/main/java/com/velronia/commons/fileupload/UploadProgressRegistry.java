/*
 * Process-wide map from a session id to that session's FileUploadStatus. The map is created once,
 * lazily, behind a synchronized getInstance. Each session holds one status, and a later add
 * replaces the earlier one. A ConcurrentHashMap lets requests from other threads poll a status,
 * cancel it or comment on it while a parse updates it.
 */
package com.velronia.commons.fileupload;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the status of the upload running in each session, so that the progress can be polled,
 * the upload aborted and a comment attached to the uploaded files.
 */
public class UploadProgressRegistry {

	private static UploadProgressRegistry instance = null;
	private final Map<String, FileUploadStatus> statuses = new ConcurrentHashMap<String, FileUploadStatus>();

	public static synchronized UploadProgressRegistry getInstance() {
		if (instance == null) {
			instance = new UploadProgressRegistry();
		}
		return instance;
	}

	private UploadProgressRegistry() {
	}

	public void add(FileUploadStatus status) {
		// ConcurrentHashMap rejects null keys, so a status without a session id throws
		// NullPointerException here.
		statuses.put(status.getSessionId(), status);
	}

	public FileUploadStatus getStatus(String sessionId) {
		// The null check is needed because ConcurrentHashMap.get also throws on a null key.
		return sessionId == null ? null : statuses.get(sessionId);
	}

	public void remove(String sessionId) {
		statuses.remove(sessionId);
	}

	public void clear(String sessionId) {
		remove(sessionId);
	}

	/**
	 * Cancels the session's upload when it is the named file (or any file when no name is given).
	 */
	public void abort(String sessionId, String fileName) {
		FileUploadStatus status = getStatus(sessionId);
		// A null or empty name cancels whatever file is running. Otherwise the name must equal the
		// one the parser recorded from the part.
		if (status != null && (fileName == null || fileName.length() == 0 || fileName.equals(status.getFileName()))) {
			status.cancel();
		}
	}

	public void abortUpload(String sessionId, String fieldName) {
		FileUploadStatus status = getStatus(sessionId);
		// fieldName is not consulted, so this cancels the session's current upload whatever it is.
		if (status != null) {
			status.cancel();
		}
	}

	/**
	 * Attaches the comment to the session's upload; it is stored with the files when they are saved.
	 */
	public void setFileComment(String sessionId, List<String> files, String comment) {
		FileUploadStatus status = getStatus(sessionId);
		// A null or empty list applies the comment to the current file. Otherwise the list must
		// contain the name the parser recorded.
		if (status != null && (files == null || files.isEmpty() || files.contains(status.getFileName()))) {
			status.setComment(comment);
		}
	}
}
