package com.velronia.sradef.web2;

import com.velronia.sradef.servlet.PageRouter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Pluggable component that handles a request for a page router.
 */
public interface RequestFilter {

	/**
	 * Handles the request.
	 */
    public boolean handleRequest(PageRouter router, HttpServletRequest request, HttpServletResponse response);

}
