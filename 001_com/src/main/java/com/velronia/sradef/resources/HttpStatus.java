/*
 * Looks up HTTP reason phrases by status code. The int constants name the codes, and a static
 * initializer fills one shared table once, when the class loads. getReasonPhrase then only reads
 * that table. The class is package-private, so only code in this package can use it.
 */
package com.velronia.sradef.resources;

import java.util.Hashtable;

import unnamed.StringDecoder;

class HttpStatus {
	// [Status-Code]
	public static final int OK = 200;
	public static final int CREATED = 201;
	public static final int ACCEPTED = 202;
	public static final int NO_CONTENT = 204;
	public static final int MOVED_PERMANENTLY = 301;
	public static final int FOUND = 302;
	public static final int NOT_MODIFIED = 304;
	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int NOT_IMPLEMENTED = 501;
	public static final int BAD_GATEWAY = 502;
	public static final int SERVICE_UNAVAILABLE = 503;

	public static final int CONTINUE = 100;

	public static final int METHOD_NOT_ALLOWED = 405;    // Provide Allow: header to indicate methods allowed
	public static final int CONFLICT = 409;
	public static final int PRECONDITION_FAILED = 412;
	public static final int PAYLOAD_TOO_LARGE = 413;
	
	public static final int UNSUPPORTED_MEDIA_TYPE = 415;
	/**
	 * The constants are not in numeric order. This is harmless, because the table is keyed by code
	 * and the order of registration does not matter.
	 */
	public static final int MULTI_STATUS = 207;
	public static final int IM_A_TEAPOT = 418;
	public static final int PAGE_EXPIRED = 419;
	public static final int ENHANCE_YOUR_CALM = 420;
	public static final int LOCKED = 423;

	/**
	 * A Hashtable is synchronized, and class initialization completes before any caller can read
	 * it. Concurrent lookups therefore see the fully filled table.
	 */
	private static final Hashtable<Integer,String> MESSAGES = new Hashtable<Integer,String>();
	static {
		// OK is registered with a literal empty string, so getReasonPhrase(200) gives the same
		// empty result as a code that was never registered.
		register(OK,							"");
		register(CREATED,						StringDecoder.decode(""));
		register(ACCEPTED,						StringDecoder.decode(""));
		register(NO_CONTENT,					StringDecoder.decode(""));
		register(MOVED_PERMANENTLY,				StringDecoder.decode(""));
		register(FOUND,							StringDecoder.decode(""));
		register(NOT_MODIFIED,					StringDecoder.decode(""));
		register(BAD_REQUEST,					StringDecoder.decode(""));
		register(UNAUTHORIZED,					StringDecoder.decode(""));
		register(FORBIDDEN,						StringDecoder.decode(""));
		register(NOT_FOUND,						StringDecoder.decode(""));
		register(INTERNAL_SERVER_ERROR,			StringDecoder.decode(""));
		register(NOT_IMPLEMENTED,				StringDecoder.decode(""));
		register(BAD_GATEWAY,					StringDecoder.decode(""));
		register(SERVICE_UNAVAILABLE,			StringDecoder.decode(""));
		register(CONTINUE,						StringDecoder.decode(""));
		register(METHOD_NOT_ALLOWED,			StringDecoder.decode(""));
		register(CONFLICT,						StringDecoder.decode(""));
		register(PRECONDITION_FAILED,			StringDecoder.decode(""));
		register(PAYLOAD_TOO_LARGE,				StringDecoder.decode(""));
		register(UNSUPPORTED_MEDIA_TYPE,		StringDecoder.decode(""));
		register(MULTI_STATUS, 					StringDecoder.decode(""));
		register(IM_A_TEAPOT,					StringDecoder.decode(""));
		register(PAGE_EXPIRED,					StringDecoder.decode(""));
		register(ENHANCE_YOUR_CALM,				StringDecoder.decode(""));
		register(LOCKED,						StringDecoder.decode(""));
	}
	
	/**
	 * Hashtable.get would return null for a missing key, so the containsKey check turns that into
	 * an empty string. For example, getReasonPhrase(999) returns "", while getReasonPhrase(404)
	 * returns the phrase registered for NOT_FOUND.
	 */
	public static String getReasonPhrase(int status) {
		if (! MESSAGES.containsKey(status)) {
			return "";
		}
		return MESSAGES.get(status);
	}

	/**
	 * The code is autoboxed to an Integer key. A second registration of the same code replaces the
	 * first, so the last one wins.
	 */
	private static void register(int code, String reason) {
		MESSAGES.put(code, reason);
	}

}
