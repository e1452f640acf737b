/*
 * Builds a new ServletFileUpload on every parse. A factory adapter records each file name on the
 * session's status and hands item creation to getConfig(). A progress listener copies the bytes
 * read into that status, or throws the private Cancel once the status is cancelled. Library errors
 * come out as this package's FileUploadException types, and a cancellation comes out as
 * UploadAbortedException.
 */
package com.velronia.commons.fileupload;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Reads the parts of a multipart/form-data request (through commons-fileupload) into the {@link FileItem}s
 * that the configured {@link FileItemFactory} creates. While the session has an unfinished upload in the
 * {@link UploadProgressRegistry}, its status follows the file and the bytes read, and its cancel stops the parse.
 */
public abstract class MultipartUtils {

	private long sizeMax = -1;

	protected MultipartUtils() {
		// Calls the subclass's setConfig to install a DefaultFileItemFactory as the starting
		// factory.
		setConfig(new DefaultFileItemFactory());
	}

	public abstract FileItemFactory getConfig();

	public abstract void setConfig(FileItemFactory config);

	/** The largest request accepted, in bytes; -1 for no limit. */
	public void setSizeMax(long sizeMax) {
		this.sizeMax = sizeMax;
	}

	public List<FileItem> parseRequest(HttpServletRequest request) throws FileUploadException {
		// getSession(false) never creates a session, so a request without one parses with no
		// status tracked.
		HttpSession session = request.getSession(false);
		FileUploadStatus found = session == null ? null : UploadProgressRegistry.getInstance().getStatus(session.getId());
		// A status in the done state is ignored, so a new parse in the same session leaves a
		// finished upload's file name and bytes untouched.
		final FileUploadStatus status = found == null || found.getState() == FileUploadStatus.FileUploadState.done ? null : found;
		ServletFileUpload upload = new ServletFileUpload(new org.apache.commons.fileupload.FileItemFactory() {
			@Override
			public org.apache.commons.fileupload.FileItem createItem(String fieldName, String contentType,
					boolean isFormField, String fileName) {
				// Form fields have a null file name and leave the status alone.
				if (status != null && fileName != null) {
					status.setFileName(fileName);
				}
				return getConfig().createFileItem(fieldName, contentType, isFormField, fileName);
			}
		});
		upload.setSizeMax(sizeMax);
		// Without a status no listener is installed, so that parse cannot be cancelled.
		if (status != null) {
			upload.setProgressListener(new ProgressListener() {
				@Override
				public void update(long bytesRead, long contentLength, int item) {
					if (status.isCanceled()) {
						// Cancel is unchecked so it can leave the library's read loop; the catch
						// below turns it into UploadAbortedException.
						throw new Cancel();
					}
					status.setBytesRead(bytesRead);
				}
			});
		}
		List<FileItem> items = new ArrayList<FileItem>();
		try {
			// Every item was created by getConfig().createFileItem, so the cast to this package's
			// FileItem holds.
			for (org.apache.commons.fileupload.FileItem item : upload.parseRequest(request)) {
				items.add((FileItem) item);
			}
		} catch (org.apache.commons.fileupload.FileUploadBase.InvalidContentTypeException e) {
			// The library's InvalidContentTypeException is a subclass of its FileUploadException,
			// so it is caught first to keep its own type.
			throw new InvalidContentTypeException(e.getMessage(), e);
		} catch (org.apache.commons.fileupload.FileUploadException e) {
			throw new FileUploadException(e.getMessage(), e);
		} catch (Cancel e) {
			// The aborted file's name becomes the message. status is non-null here because only
			// the listener installed for a status throws Cancel.
			throw new UploadAbortedException(status.getFileName(), e);
		}
		return items;
	}

	/** Thrown through commons-fileupload by the progress listener when the session's upload is cancelled. */
	private static class Cancel extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** The user cancelled the upload. */
	public static class UploadAbortedException extends FileUploadException {
		private static final long serialVersionUID = 1L;

		public UploadAbortedException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** The request is not multipart/form-data. */
	public static class InvalidContentTypeException extends FileUploadException {
		private static final long serialVersionUID = 1L;

		public InvalidContentTypeException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
