package com.velronia.sradef.backup;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Helpers for request attributes.
 * 
 */
public class RequestUtil {
	
	/**
	 * Stores a message in the attributes of the request, together with a
	 * second fixed attribute.
	 * 
	 * @param request the servlet request
	 * @param message the message to store
	 */
	public static void setMessage(HttpServletRequest request, String message) {
		request.setAttribute(StringDecoder.decode(""), message);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}
		
}
