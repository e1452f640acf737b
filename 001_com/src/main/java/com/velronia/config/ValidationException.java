/*
 * Unchecked exception holding a message and an optional underlying cause.
 */
package com.velronia.config;

public class ValidationException extends RuntimeException {

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValidationException(String message) {
		super(message);
	}
}
