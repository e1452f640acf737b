package com.velronia.sradef.backup;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import com.velronia.commons.util.logging.LoggingFW;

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

	/**
	 * Reads the parameters of the request in the given character encoding.
	 * 
	 * @param request the servlet request
	 * @param encoding the name of the character encoding
	 */
	public static void applyEncoding(HttpServletRequest request, String encoding) {
		try {
			request.setCharacterEncoding(encoding);
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(30000, RequestUtil.class, e.getMessage());
		}
	}
		
}
