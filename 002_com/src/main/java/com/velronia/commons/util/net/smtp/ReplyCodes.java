package com.velronia.commons.util.net.smtp;

public final class ReplyCodes {

	private ReplyCodes() {
	}

	/**
	 * Convenience method to quickly check if the code is in the positive range.
	 * This check is same as calling (code>=200&&code<300)
	 * 
	 */
	public static boolean isCompletePositive(int replyCode) {
		// The replycode is between 200 and 299...The command has been completed
		return (replyCode >= 200 && replyCode < 300);
	}

	/**
	 * Convenience method to quickly check if the code is in the permanent
	 * negative range. This check is same as calling (code>=500&&code<600)
	 * 
	 */
	public static boolean isPermanentNegative(int replyCode) {
		// The requested action was not taken
		return (replyCode >= 500 && replyCode < 600);
	}

	/**
	 * Convenience method to quickly check if the code is in the intermediate
	 * positive range. This check is same as calling (code>=300&&code<400)
	 * 
	 */
	public static boolean isIntermediatePositive(int replyCode) {
		return (replyCode >= 300 && replyCode < 400);
	}

	/**
	 * Convenience method to quickly check if the code is in the transient
	 * negative range. This check is same as calling (code>=400&&code<500)
	 * 
	 */
	public static boolean isTransientNegative(int replyCode) {
		return (replyCode >= 400 && replyCode < 500);
	}

	/**
	 * Convenience method to quickly check if the code is in the preliminary
	 * positive range. This check is same as calling (code>=100&&code<200)
	 * 
	 */
	public static boolean isPreliminaryPositive(int replyCode) {
		return (replyCode >= 100 && replyCode < 200);
	}

	/** This tells the client that service is ready. */
	public static final int	SERVICE_READY							= 220;
	public static final int	SERVICE_READY_ALT						= 251;

	/** This tells the client that service is closing. */
	public static final int	SERVICE_CLOSING							= 221;
	public static final int	SERVICE_CLOSING_ALT						= 221;

	/** System status, or system help reply */
	public static final int	SYSTEM_STATUS							= 211;

	/** Help message */
	public static final int	HELP_REPLY								= 214;

	public static final int	INFO_REPLY								= 215;

	public static final int	STATUS_REPLY							= 211;

	/** Requested mail action okay, completed */
	public static final int	REQUESTED_OK							= 250;

	public static final int	REQUESTED_OK_ALT						= REQUESTED_OK;

	public static final int	MAILBOX_NAME_INVALID_ALT				= SERVICE_READY_ALT;

	public static final int	MAILBOX_NAME_INVALID_ALT_SHIM	= SERVICE_READY;

	public static final int	USER_NOT_LOCAL_FORWARD			= 553;

	public static final int	START_MAIL_INPUT						= 354;

	public static final int	START_MAIL_INPUT_ALT				= START_MAIL_INPUT;

	/** Service not available, closing transmission channel */
	public static final int	SERVICE_UNAVAILABLE					= 421;

	public static final int	SERVICE_UNAVAILABLE_ALT			= SERVICE_UNAVAILABLE;

	public static final int	MAILBOX_BUSY							= 450;
	public static final int	MAILBOX_BUSY_ALT					= MAILBOX_BUSY;

	/** Requested action aborted: local error in processing */
	public static final int	LOCAL_ERROR								= 451;
	public static final int	LOCAL_ERROR_ALT						= LOCAL_ERROR;

	public static final int	INSUFFICIENT_STORAGE					= 452;

	public static final int	INSUFFICIENT_STORAGE_ALT		= INSUFFICIENT_STORAGE;

	public static final int	COMMAND_NOT_IMPLEMENTED			= 502;

	public static final int	COMMAND_NOT_IMPLEMENTED_ALT	= COMMAND_NOT_IMPLEMENTED;

	public static final int	SYNTAX_ERROR								= 500;

	public static final int	SYNTAX_ERROR_ALT						= SYNTAX_ERROR;

	public static final int	PARAM_SYNTAX_ERROR					= 501;

	public static final int	PARAM_SYNTAX_ERROR_ALT			= PARAM_SYNTAX_ERROR;

	public static final int	PARAM_NOT_IMPLEMENTED				= 504;

	public static final int	PARAM_NOT_IMPLEMENTED_ALT		= PARAM_NOT_IMPLEMENTED;

	public static final int	BAD_SEQUENCE								= 503;

	public static final int	BAD_SEQUENCE_ALT						= BAD_SEQUENCE;

	public static final int	HELP_MESSAGE							= HELP_REPLY;

	/**
	 * Requested action not taken: mailbox unavailable
	 */
	public static final int	MAILBOX_UNAVAILABLE					= 550;

	public static final int	MAILBOX_UNAVAILABLE_ALT			= MAILBOX_UNAVAILABLE;

	public static final int	USER_NOT_LOCAL							= 551;

	public static final int	USER_NOT_LOCAL_ALT					= USER_NOT_LOCAL;

	/**
	 * Storage allocation exceeded
	 */
	public static final int	STORAGE_EXCEEDED						= 552;

	public static final int	STORAGE_EXCEEDED_ALT				= STORAGE_EXCEEDED;

	public static final int	MAILBOX_NAME_INVALID				= 553;

	public static final int	TRANSACTION_FAILED					= 554;

	public static final int	TRANSACTION_FAILED_ALT			= TRANSACTION_FAILED;

	/*
	 * <pre>
	 * 211	System status, or system help reply
	 * 214	Help message
	 *   [Information on how to use the receiver or the meaning of a
	 *   particular non-standard command; this reply is useful only
	 *   to the human user]
	 * 220	 <domain> Service ready
	 * 221	 <domain> Service closing transmission channel
	 * 250	Requested mail action okay, completed
	 * 251	User not local; will forward to <forward-path>
	 * 
	 * 354	Start mail input; end with <CRLF>.<CRLF>
	 * 
	 * 421	 <domain> Service not available,
	 *     	closing transmission channel
	 * 		 (This may be a reply to any command if the service knows it must shut down)
	 * 450	Requested mail action not taken: mailbox unavailable
	 * 		 [E.g., mailbox busy]
	 * 451	Requested action aborted: local error in processing
	 * 452	Requested action not taken: insufficient system storage
	 * 500	Syntax error, command unrecognized
	 * 		 [This may include errors such as command line too long]
	 * 501	Syntax error in parameters or arguments
	 * 502	Command not implemented
	 * 503	Bad sequence of commands
	 * 504	Command parameter not implemented
	 * 550	Requested action not taken: mailbox unavailable
	 * 		 [E.g., mailbox not found, no access, or command rejected for policy reasons]
	 * 551	User not local; please try <forward-path>
	 * 552	Requested mail action aborted: exceeded storage allocation
	 * 553	Requested action not taken: mailbox name not allowed
	 * 		 [E.g., mailbox syntax incorrect]
	 * 554	Transaction failed  (Or, in the case of a connection-opening response, "No SMTP service here")
	 * </pre>
	 */
}
