/*
 * Unchecked exception that holds a message and an optional cause; unlike VelroniaException, it
 * keeps no error code.
 */
package com.velronia.commons.exception;

/**
 * Unchecked counterpart of VelroniaException.
 * 
 */
public class VelroniaRuntimeException extends RuntimeException {

	public VelroniaRuntimeException(String message) {
		super(message);
	}

	public VelroniaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
