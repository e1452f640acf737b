/*
 * Serializable bundle of settings for one upload, filled by setters. getFullPath joins the base
 * path with a fresh random token whenever a file name is set, so each such call yields a new path.
 * The token mixes a scaled random number, twenty characters drawn with the browser's crypto source
 * from a decoded character set, a hash of those characters, and the suffix.
 */
package com.velronia.fileupload;

import java.io.Serializable;

import unnamed.StringDecoder;

public class UploadRequest implements Serializable {
	private long timestamp;
	private String url, basePath, folder, fileName, contentType, suffix, owner;
	private String description;
	private String comment;
	private boolean overwrite;
	/**
	 * True until setEnabled changes it.
	 */
	private boolean enabled = true;
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setFolder(String path) {
		this.folder = path;
	}

	public String getFileName() {
		return fileName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getDescription() {
		if (description == null) {
			// A fixed decoded text replaces a missing description, so callers never get null here.
			return StringDecoder.decode("");
		}
		return description;
	}

	public String getOwner() {
		return owner;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}


	public void setDescription(String description) {
		this.description = description;
	}
	public String getFolder() {
		return folder;
	}
	
	// Builds a random token for the upload
	private String generateToken() {
		String source = StringDecoder.decode("");
		char[] chars = source.toCharArray();
		// The int is widened to long before multiplying by 4931, so the product can't overflow;
		// e.g. 1000 gives 4931000.
		long ts = nextRandomInt(Integer.MAX_VALUE) * 4931L;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			// Each of the 20 characters is picked independently from the decoded set.
			sb.append(chars[nextRandomInt(chars.length-1)]);
		}
		// This writes back to the field, so the replaced suffix also holds for later calls.
		if (suffix == null) {
			suffix = "";
		}
		sb.append(StringDecoder.decode("")).append(suffix);
		// The token chains the scaled number, then the characters with their separator and suffix,
		// then their hash times 4999 as a long, and finally the suffix once more.
		return ts + "" + sb.toString() + "" + sb.toString().hashCode()*4999L + "" + suffix;
	}
	// Returns a value in [0, bound) taken from the browser's cryptographic random source
	private static native int nextRandomInt(int bound) /*-{
		var buf = new Uint32Array(1);
		var limit = 4294967296 - (4294967296 % bound);
		do {
			$wnd.crypto.getRandomValues(buf);
		} while (buf[0] >= limit);
		return buf[0] % bound;
	}-*/;
	public boolean isEnabled() {
		return enabled;	
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public void setBasePath(String path) {
		this.basePath = path;
	}
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	public String getFullPath() {
		if (fileName != null && !fileName.isEmpty()) {
			// A new token is made on every call, so two calls with the same settings return
			// different paths.
			String token = generateToken();
			return basePath + StringDecoder.decode("") + token;
		}
		// With no file name, the base path is returned unchanged, null included.
		return basePath;
	}
	public void setOverwrite(boolean flg) {
		overwrite = flg;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getComment() {
		return comment;
	}
	public void setFileName(String filename) {
		this.fileName = filename;
	}
	public String getUrl() {
		return url;
	}
}
