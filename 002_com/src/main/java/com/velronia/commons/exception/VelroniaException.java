package com.velronia.commons.exception;

/**
 * Checked exception carrying an optional error code.
 * 
 */
public class VelroniaException extends Exception {

	private int errorCode;

	public static final int BASE_ERROR_CODE = 1000000;

	/**
	 * Create an instance with a message and a source Exception. 
	 * @param message A string explaining the Exception.
	 * @param errorCode Error Code, from a constants listed in this class. 
	 * @param source The Exception that caused this Exception.
	 */
	public VelroniaException(String message, int errorCode, Throwable source) {
		super(message, source);
		this.errorCode = errorCode;
	}

	/**
	 * Create an instance with a message and a Error Code. 
	 * @param message A string explaining the Exception.
	 * @param errorCode Error Code, from a constants listed in this class.
	 */
	public VelroniaException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Create an Exception with a message and a source Exception. 
	 * @param message A string explaining the Exception.
	 * @param source The Exception that caused this Exception.
	 */
	public VelroniaException(String message, Throwable source) {
		super(message, source);
	}

	/**
	 * Create an Exception a message. 
	 * @param message A string explaining the Exception.
	 */
	public VelroniaException(String message) {
		super(message);
	}

	/**
	 * Returns the error code associated with this exception
	 * @return Error Code, from a constants listed in this class.
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/*
	 * Error Code Definitions
	 *   
	 */
	
	/**
	 * An error code used to report problems at SSL Certificate Stage.
	 * The value of the code is 1000001.
	 */
	public static final int SSL_CERT_ERROR = BASE_ERROR_CODE + 1;

	/**
	 * An error code used to report that a file was not found.
	 * The value of the code is 1000002.
	 */
	public static final int FILE_NOT_FOUND = BASE_ERROR_CODE + 2;

	/**
	 * An error code to report generic I/O errors.
	 * The value of the code is 1000003.
	*/
	public static final int GENERIC_IO = BASE_ERROR_CODE + 3;

	/**
	 * An error code used to report that a file was not transferred completely.
	 * The value of the code is 1000004.
	 */
	public static final int FILE_TRANSFER_COMPLETED_PREMATURELY = BASE_ERROR_CODE + 4;
	
	/**
	 * An error code used to report that a size of a file exceeds maximum limit enforced by the application.
	 * The value of the code is 1000005.
	 */
	public static final int FILE_SIZE_EXCEEDS_MAXIMUM_LIMIT = BASE_ERROR_CODE + 5;

}
