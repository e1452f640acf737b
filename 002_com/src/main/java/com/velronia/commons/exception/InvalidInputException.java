/*
 * Checked exception that carries a message and, optionally, a cause, so callers must catch or
 * declare it.
 */
package com.velronia.commons.exception;

public class InvalidInputException extends Exception {

	public InvalidInputException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidInputException(String message) {
		super(message);
	}

}
