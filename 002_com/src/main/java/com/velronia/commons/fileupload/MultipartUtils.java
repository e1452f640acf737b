package com.velronia.commons.fileupload;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Reads the parts of a multipart/form-data request (through commons-fileupload) into the {@link FileItem}s
 * that the configured {@link FileItemFactory} creates.
 */
public abstract class MultipartUtils {

	private long sizeMax = -1;

	protected MultipartUtils() {
		setConfig(new DefaultFileItemFactory());
	}

	public abstract FileItemFactory getConfig();

	public abstract void setConfig(FileItemFactory config);

	/** The largest request accepted, in bytes; -1 for no limit. */
	public void setSizeMax(long sizeMax) {
		this.sizeMax = sizeMax;
	}

	public List<FileItem> parseRequest(HttpServletRequest request) throws FileUploadException {
		ServletFileUpload upload = new ServletFileUpload(new org.apache.commons.fileupload.FileItemFactory() {
			@Override
			public org.apache.commons.fileupload.FileItem createItem(String fieldName, String contentType,
					boolean isFormField, String fileName) {
				return getConfig().createFileItem(fieldName, contentType, isFormField, fileName);
			}
		});
		upload.setSizeMax(sizeMax);
		List<FileItem> items = new ArrayList<FileItem>();
		try {
			for (org.apache.commons.fileupload.FileItem item : upload.parseRequest(request)) {
				items.add((FileItem) item);
			}
		} catch (org.apache.commons.fileupload.FileUploadBase.InvalidContentTypeException e) {
			throw new InvalidContentTypeException(e.getMessage(), e);
		} catch (org.apache.commons.fileupload.FileUploadException e) {
			throw new FileUploadException(e.getMessage(), e);
		}
		return items;
	}

	/** The request is not multipart/form-data. */
	public static class InvalidContentTypeException extends FileUploadException {
		private static final long serialVersionUID = 1L;

		public InvalidContentTypeException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
