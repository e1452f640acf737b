/*
 * Checked upload exception with a retry flag; the no-argument constructor leaves that flag false,
 * as for any unset boolean.
 */
package com.velronia.fileupload;

import java.io.Serializable;

public class UploadException extends Exception implements Serializable {

	boolean retryable;
	
	public UploadException() {
	}
	public boolean isRetryable() {
		return retryable;
	}
	public UploadException(String msg, boolean retry) {
		super(msg);
		retryable = retry;
	}

}
