/*
 * Checked exception that can carry a numeric error code along with its message and cause. The
 * class defines six code constants, from 1,000,000 to 1,000,005.
 */
package com.velronia.config;

public class ProcessingException extends Exception
{
	public static final int GENERIC = 1_000_000;
	public static final int NOT_FOUND = 1_000_001;
	public static final int ACCESS_DENIED = 1_000_002;
	public static final int IO_FAILURE = 1_000_003;
	public static final int TIMEOUT = 1_000_004;
	public static final int INVALID_INPUT = 1_000_005;

	/**
	 * Stays 0 when a constructor without an error code is used, and 0 differs from every declared
	 * constant.
	 */
	private int errorCode;

	public ProcessingException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public ProcessingException(String message)
	{
		super(message);
	}

	public ProcessingException(String message, int errorCode, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ProcessingException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}
}
