/*
 * Serializable data holder describing one uploaded file and the outcome of its upload. It is
 * filled through setters and read through getters, with no checks or derived values, so every
 * string field stays null until set.
 */
package com.velronia.fileupload;

import java.io.Serializable;

public class UploadInfo implements Serializable {
	private String type;
	private String path;
	private String url;
	private String name;
	private String mimeType;
	/**
	 * Kept as a double and 0 when never set, so callers can't tell an empty file from a missing
	 * size.
	 */
	private double size;
	private String message;
	private String error;

	public String getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setMimeType(String ct) {
		this.mimeType = ct;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public double getSize() {
		return size;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setUrl(String downloadUrl) {
		this.url = downloadUrl;
	}

	public String getError() {
		return error;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setType(String simpleName) {
		this.type = simpleName;
	}

	public void setSize(double length) {
		this.size = length;

	}
}
