/*
 * Checked exception for an upload that failed to parse. Its only constructor takes both a message
 * and a cause.
 */
package com.velronia.commons.fileupload;

/**
 * An upload request could not be read.
 */
public class FileUploadException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileUploadException(String message, Throwable cause) {
		super(message, cause);
	}
}
