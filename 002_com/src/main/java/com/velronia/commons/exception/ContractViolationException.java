/*
 * Unchecked exception that carries a message and, optionally, a cause.
 */
package com.velronia.commons.exception;

public class ContractViolationException extends RuntimeException {

	public ContractViolationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ContractViolationException(String message) {
		super(message);
	}

}
