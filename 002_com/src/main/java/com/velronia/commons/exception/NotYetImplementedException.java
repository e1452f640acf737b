/*
 * Unchecked exception that carries a message and, optionally, a cause; callers need not declare
 * it.
 */
package com.velronia.commons.exception;

public class NotYetImplementedException extends RuntimeException {

	public NotYetImplementedException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotYetImplementedException(String message) {
		super(message);
	}

}
