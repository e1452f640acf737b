/*
 * Mutable holder that an extractor fills with the text or an error message, a success flag and a
 * FailureReason; nothing links these fields, so callers must set them consistently.
 */
package com.velronia.commons.textextractor;

/** result of extraction; this combines several values into an object */
public class ExtractionResult {

	/** Why an extraction failed */
	public enum FailureReason { frNone, frFileNotFound, frInvalidFormat, frIOException, frGenericException }

	private String text, message;
	
	private boolean success;

	/**
	 * Starts at frNone while success starts false, so a new result reads as failed with no reason
	 * until it is set.
	 */
	private FailureReason failureReason = FailureReason.frNone;
	
	/** Error message if the extraction failed */
	public String getMessage() {
		return message;
	}

	/** Extracted text if extraction succeeded */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** True if the extraction succeeded, false otherwise */
	public boolean isSuccess() {
		return success;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setFailureReason(FailureReason failureReason) {
		this.failureReason = failureReason;
	}

	/** More specific status than success or failure */
	public FailureReason getFailureReason() {
		return failureReason;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
