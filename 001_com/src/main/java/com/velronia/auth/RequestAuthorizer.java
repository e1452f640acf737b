package com.velronia.auth;

import javax.servlet.http.HttpServletRequest;

public interface RequestAuthorizer {

	/**
	 * Determines access rights trying to access the resource identifier by path.
	 * 
	 * @param request	The HTTP servlet request object
	 * @param path		The resource identifier (static file path, servlet name, etc)
	 * @return			true if access is allowed
	 */
	public boolean isAuthorized(HttpServletRequest request, String path);
}
