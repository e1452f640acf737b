package com.velronia.sradef.resources;

import com.velronia.util.ClientAddress;
import com.velronia.util.FileUtils;

import javax.servlet.http.HttpServletRequest;

import strings.StringDecoder;

/**
 * 
 * Captures information about the incoming request: the client address,
 * a request header, a session value and the first element of the path.
 */
public class RequestInfo {
	
	String label;
	String rootPath;
	
	String sessionValue;
	String headerValue;
	String clientId;

	
	public RequestInfo(HttpServletRequest req, String path) {
		super();
		this.clientId = ClientAddress.getClientAddress(req);
		this.headerValue = "" + req.getHeader(StringDecoder.decode(""));
		this.sessionValue = (String) req.getSession().getAttribute("");
		
		if ( path == null ) 
			rootPath = "ERROR_NO_PATH";
		
		String[] s = FileUtils.splitPath(path);
		if ( s == null) {
			rootPath = "ERROR_NO_PATH_NULL";
			return;
		}
		if ( s.length == 0) {
			rootPath = "ERROR_NO_PATH_ZERO";
			return;
		}
		rootPath = s[0];
	}

	
}
