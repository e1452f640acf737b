/*
 * Names SMTP reply codes as int constants and sorts any code into a reply class by checking which
 * hundred it falls in. The class has no state and a private constructor, so only its static
 * members are used. Each check is a half-open range: the low bound is included and the next
 * hundred is excluded. A code below 100 or from 600 upward fits none of the five checks.
 */
package com.velronia.mail.smtp;

/**
 * Defines the reply codes used by the SMTP protocol and checks for the reply classes. 
 **/
public final class LogManager2 {
	
	/**
	 * 250 is the usual positive completion code, so isPositive(250) returns true.
	 */
	public static final int REQUESTED_ACTION_OK =   250;  



	public static final int USER_NOT_LOCAL_FORWARD = 251;
	public static final int BAD_SEQUENCE = 503;
	public static final int USER_NOT_LOCAL = 551;
    public static final int PARAM_NOT_IMPLEMENTED = 504;
    public static final int SYSTEM_STATUS = 211;
    public static final int MAILBOX_UNAVAILABLE = 550;
    public static final int SERVICE_CLOSING = 221;
    public static final int SERVICE_READY = 220;
    public static final int INSUFFICIENT_STORAGE = 452;
    public static final int HELP_MESSAGE = 214;
    public static final int MAILBOX_BUSY = 450;
	
	
    public static final int PARAM_NOT_IMPLEMENTED_ALT = 504;

    public static final int MAILBOX_NAME_INVALID = 553;
    public static final int SYNTAX_ERROR = 500;
    public static final int LOCAL_ERROR = 451;
    public static final int EXCEEDED_STORAGE = 552;
	public static final int SYNTAX_ERROR_PARAMS = 501;
	


	

	/**
	 * SmtpConnection.readResponse throws ConnectionClosedException for this code, though it
	 * compares the literal 421 rather than this constant.
	 */
	public static final int SERVICE_UNAVAILABLE = 421;

	
	public static final int SERVER_TYPE = 215;
	
	/**
	 * Each _ALT constant holds the same value as its counterpart without the suffix, so either
	 * name matches the same reply code.
	 */
	public static final int EXCEEDED_STORAGE_ALT = 552;
	public static final int MAILBOX_NAME_INVALID_ALT = 553;
    public static final int SERVICE_UNAVAILABLE_ALT = 421;
    public static final int INSUFFICIENT_STORAGE_ALT = 452;
	
	/**
	 * 354 is the only constant here in the 300 range, so it is the only one for which
	 * isIntermediate returns true.
	 */
	public static final int START_MAIL_INPUT = 354;
	
    public static final int MAILBOX_UNAVAILABLE_ALT = 550;
	public static final int SYNTAX_ERROR_PARAMS_ALT = 501;
	
	public static final int TRANSACTION_FAILED = 554;
	public static final int BAD_SEQUENCE_ALT = 503;
	public static final int TRANSACTION_FAILED_ALT = 554;
	public static final int NOT_IMPLEMENTED = 502;
	public static final int SYNTAX_ERROR_ALT = 500;
	public static final int MAILBOX_BUSY_ALT = 450;
	public static final int USER_NOT_LOCAL_FORWARD_ALT = 251;
	public static final int HELP_MESSAGE_ALT = 214;
	public static final int START_MAIL_INPUT_ALT = 354;
	public static final int SERVICE_READY_ALT = 220;
	public static final int SYSTEM_STATUS_ALT = 211;
	
	
	
	public static final int REQUESTED_ACTION_OK_ALT = 250;
	public static final int NOT_IMPLEMENTED_ALT = 502;
	public static final int USER_NOT_LOCAL_ALT = 551;
	

	public static final int SERVICE_CLOSING_ALT = 221;
	public static final int LOCAL_ERROR_ALT = 451;

	/**
	 * True for 300 to 399; for example 354 gives true, while 400 fails the upper bound and gives
	 * false.
	 */
	public static boolean isIntermediate( int aCode ) {
		if( aCode >= 300 && aCode < 400 ) {
			return true;
		}
		return false;
	}

	public static boolean isPositive( int aCode ) {
		if( aCode >= 200 && aCode < 300 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * None of the constants in this class lies in the 100 range, so this check is false for all of
	 * them.
	 */
	public static boolean isPreliminary( int aCode ) {
		if( aCode >= 100 && aCode < 200 ) {
			return true;
		}
		return false;
	}

	/**
	 * For example 550 and 554 give true, but 600 gives false because the upper bound is excluded.
	 */
	public static boolean isPermanentError( int aCode ) {
		if( aCode >= 500 && aCode < 600 ) {
			return true;
		}
		return false;
	}	

	/**
	 * Among the constants, 421, 450, 451 and 452 fall in this range.
	 */
	public static boolean isTransientError( int aCode ) {
		if( aCode >= 400 && aCode < 500 ) {
			return true;
		}
		return false;
	}

	private LogManager2() {
		// Just hiding the constructor
	}
}
