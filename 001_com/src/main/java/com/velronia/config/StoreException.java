/*
 * Checked exception with a message and an optional underlying cause.
 */
package com.velronia.config;

public class StoreException extends Exception {

	public StoreException(String message) {
		super(message);
	}

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
