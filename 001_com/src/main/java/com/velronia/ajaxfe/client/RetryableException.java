/*
 * Checked exception that carries a flag telling the receiver whether the failed operation may be
 * tried again.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class RetryableException extends Exception implements Serializable {
	boolean retryable;

	public boolean isRetryable() {
		return retryable;
	}
	
	/**
	 * Leaves retryable false.
	 */
	public RetryableException() {
	}
	public RetryableException(String message, boolean retryable) {
		super(message);
		this.retryable = retryable;
	}
}
