/*
 * ProcessingException subtype for transfer failures, with three error codes, 5001 to 5003, for the
 * two-argument constructor.
 */
package com.velronia.transfer;

public class TransferException extends com.velronia.common.exception.ProcessingException
	{
	private static final long serialVersionUID = 1L;

	public static final short ERROR_FILE = 5001;
	public static final short ERROR_RESPONSE = 5002;
	public static final short ERROR_REQUEST = 5003;
	
	public TransferException( String      e          ) 
		{
		super( e);
		}
	public TransferException( String      e, int code) 
		{
		super( e, code);
		}

	}
