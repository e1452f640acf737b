/*
 * Checked exception that carries the parsed ICAP response head, so a caller can read the status
 * and headers that led to the block.
 */
package com.velronia.icapclient.exception;

import com.velronia.icapclient.dto.ICAPHeaderInformation;

/**
 * Thrown by the ICAP client when the server flags the sent content (infection or violation headers).
 */
@SuppressWarnings("serial")
public class ContentBlockedException extends Exception {

	/**
	 * Holds whatever was passed, including null; the object is not copied.
	 */
	private final ICAPHeaderInformation headerInformation;

	public ContentBlockedException(String message, ICAPHeaderInformation headerInformation) {
		super(message);
		this.headerInformation = headerInformation;
	}

	/** The blocked content the server sent back is not kept. */
	public ContentBlockedException(String message, ICAPHeaderInformation headerInformation, String blockedContent) {
		this(message, headerInformation);
	}

	public ICAPHeaderInformation getICAPHeaderInformation() {
		return headerInformation;
	}
}
