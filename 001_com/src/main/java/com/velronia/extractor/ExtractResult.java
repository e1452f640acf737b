package com.velronia.extractor;

/** result of extraction; this combines several values into an object */
public class ExtractResult {

	private String text, errorMessage;
	
	private boolean success;

	private ExtractStatus status = ExtractStatus.NOT_STARTED;
	
	private ExtractKind kind = ExtractKind.UNKNOWN;  
	
	/** Error message if the extraction failed */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setKind(ExtractKind kind) {
		this.kind = kind;
	}

	/** Extracted text if extraction succeeded */
	public String getText() {
		return text;
	}

	public ExtractKind getKind() {
		return kind;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** True if the extraction succeeded, false otherwise */
	public boolean isSuccess() {
		return success;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setStatus(ExtractStatus status) {
		this.status = status;
	}

	/** More specific status than success or failure */
	public ExtractStatus getStatus() {
		return status;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
