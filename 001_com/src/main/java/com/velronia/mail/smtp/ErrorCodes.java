/*
 * Holds numeric state and code constants and maps a code to its text by indexing the MESSAGES
 * table. Several names share one value, so they resolve to the same message.
 */
package com.velronia.mail.smtp;

import unnamed.StringDecoder;

/**
 * Named error codes, and a static utility method to get the text message
 * associated with an error code.
 */
public final class ErrorCodes {

	/**
	 * Private so the class is used only through its static members.
	 */
	private ErrorCodes() {

	}

	/**
	 * STATE_ERROR and STATE_FATAL are both 9, so messageFor returns the same text for either.
	 */
	public final static int STATE_ERROR = 9;

	public final static int STATE_WARN = 4;

	public final static int STATE_DEBUG = 8;

	public final static int STATE_FATAL = 9;

	public final static int CODE_UNKNOWN = 0;

	public final static int CODE_INIT = 1;

	public final static int CODE_EXTENDED = 17;

	public final static int CODE_RESERVED = 16;

	public final static int CODE_MAJOR = 10;

	public final static int CODE_NONE = 0;

	public final static int CODE_OK = 0;

	public final static int CODE_NETWORK = 2;

	/**
	 * Same value as CODE_NETWORK, hence the same message.
	 */
	public final static int CODE_PROTOCOL = 2;

	public final static int CODE_CERT = 3;

	public final static int CODE_UNTRUSTED = 3;

	public static final int CODE_WARN = 4;

	public static final int CODE_ABORT = 5;

	public static final int CODE_REVOKED = 5;

	public static final int CODE_FAILED = 6;

	public static final int CODE_EXPIRED = 6;

	public static final int CODE_BUSY = 7;

	public static final int CODE_AUTH = 7;

	public static final int CODE_CLOSED = 8;

	public static final int CODE_LIMIT = 13;

	public static final int CODE_PENDING = 11;

	public static final int CODE_CHAIN = 13;

	public static final int CODE_TIMEOUT = 12;

	public static final int CODE_HOST = 14;

	public static final int CODE_DENIED = 15;

	/**
	 * Alias of CODE_INIT, so messageFor(CODE_START) returns MESSAGES[1].
	 */
	public static final int CODE_START = CODE_INIT;

	/**
	 * Eighteen entries, indices 0 to 17; CODE_EXTENDED (17) is the highest code and addresses the
	 * last one.
	 */
	static final String[] MESSAGES = { StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode("") };

	/**
	 * A plain array lookup: messageFor(CODE_TIMEOUT) returns MESSAGES[12]. Any state outside 0 to
	 * 17 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String messageFor(int state) {
		return MESSAGES[state];
	}
}
