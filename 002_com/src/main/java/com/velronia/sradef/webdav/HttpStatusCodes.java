package com.velronia.sradef.webdav;

import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Responsible for maintaining list of HTTP codes and messages
 * 
 */
class HttpStatusCodes {

	/** Continue */
	public static final int SC_CONTINUE = 100;

	/** OK */
	public static final int SC_OK = 200;

	/** Created */
	public static final int SC_CREATED = 201;

	/** Accepted */
	public static final int SC_ACCEPTED = 202;

	/** No Content */
	public static final int SC_NO_CONTENT = 204;
	
	/**  Moved Permanently */
	public static final int SC_MOVED_PERMANENTLY = 301;

	/** Moved Temporarily */
	public static final int SC_FOUND = 302;

	/** Not Modified */
	public static final int SC_NOT_MODIFIED = 304;

	/** Bad Request */
	public static final int SC_BAD_REQUEST = 400;

	/** Unauthorized */
	public static final int SC_UNAUTHORIZED = 401;

	/** Forbidden */
	public static final int SC_FORBIDDEN = 403;

	/** Not Found */
	public static final int SC_NOT_FOUND = 404;

	/** Internal Server Error */
	public static final int SC_INTERNAL_SERVER_ERROR = 500;

	/** Not Implemented */
	public static final int SC_NOT_IMPLEMENTED = 501;

	/** Bad Gateway */
	public static final int SC_BAD_GATEWAY = 502;

	/** Service Unavailable */
	public static final int SC_SERVICE_UNAVAILABLE = 503;

	/** Method Not Allowed */
	public static final int SC_METHOD_NOT_ALLOWED = 405;

	/** Conflict */
	public static final int SC_CONFLICT = 409;

	/** Precondition Failed */
	public static final int SC_PRECONDITION_FAILED = 412;

	/** Request Too Large Failed */
	public static final int SC_REQUEST_TOO_LARGE = 413;

	/** Unsupported Media Type */
	public static final int SC_UNSUPPORTED_MEDIA_TYPE = 415;

	/** Unassigned. Available for future use */
	public static final int SC_UNASSIGNED_418 = 418;

	/** Unassigned. Available for future use */
	public static final int SC_UNASSIGNED_419 = 419;

	/** Unassigned. Available for future use */
	public static final int SC_UNASSIGNED_420 = 420;

	/** Locked (WebDAV) */
	public static final int SC_LOCKED = 423;

	/** Multi-Status (WebDAV) */
	public static final int SC_MULTI_STATUS = 207;

	/** The mappings between coded and messages */
	private static final Hashtable<Integer, String> codeMessages = new Hashtable<Integer, String>(); 
	
	/** Register code and message */
	private static void register(int code, String msg) {
		codeMessages.put(code, msg);
	}

	/** Static block to fill the hashtable */
	static { 
		register(SC_OK, "");												// 200
		register(SC_CREATED, StringDecoder.decode(""));					// 201
		register(SC_ACCEPTED, StringDecoder.decode(""));					// 202
		register(SC_NO_CONTENT, StringDecoder.decode(""));				// 204
		register(SC_MOVED_PERMANENTLY, StringDecoder.decode(""));			// 301
		register(SC_FOUND, StringDecoder.decode(""));						// 302
		register(SC_NOT_MODIFIED, StringDecoder.decode(""));				// 304
		register(SC_BAD_REQUEST, StringDecoder.decode(""));				// 400
		register(SC_UNAUTHORIZED, StringDecoder.decode("")); 				// 401
		register(SC_FORBIDDEN, StringDecoder.decode("")); 				// 403
		register(SC_NOT_FOUND, StringDecoder.decode("")); 				// 404
		register(SC_INTERNAL_SERVER_ERROR, StringDecoder.decode("")); 	// 500
		register(SC_NOT_IMPLEMENTED, StringDecoder.decode("")); 			// 501
		register(SC_BAD_GATEWAY, StringDecoder.decode("")); 				// 502
		register(SC_SERVICE_UNAVAILABLE, StringDecoder.decode("")); 		// 503
		register(SC_CONTINUE, StringDecoder.decode(""));					// 100
		register(SC_METHOD_NOT_ALLOWED, StringDecoder.decode(""));		// 405
		register(SC_CONFLICT, StringDecoder.decode(""));					// 409
		register(SC_PRECONDITION_FAILED, StringDecoder.decode(""));		// 412
		register(SC_REQUEST_TOO_LARGE, StringDecoder.decode(""));			// 413
		register(SC_UNSUPPORTED_MEDIA_TYPE, StringDecoder.decode(""));	// 415
		register(SC_MULTI_STATUS, StringDecoder.decode(""));				// 207
		register(SC_UNASSIGNED_418, StringDecoder.decode(""));			// 418;	
		register(SC_UNASSIGNED_419, StringDecoder.decode("")); 			// 419;
		register(SC_UNASSIGNED_420, StringDecoder.decode("")); 			// 420;
		register(SC_LOCKED, StringDecoder.decode(""));					// 423;
	}

	/** Return message for the coded, if the code cannot be matched, return empty string */
	public static String getMessage(int code) 
	{
		Integer code2 = code;
		if (codeMessages.containsKey(code2) == false) {
			return "";
		}
		return codeMessages.get(code2);
	}
	
}
