/*
 * Passes the page URL host to a JSP as a request attribute and dispatches to it.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.RequestHelper;

import unnamed.M;

public class Unauthorized extends RequestHelper {
	
	@Override
	public boolean handle () {
		String contextPath = getPageUrlHost();
		request.setAttribute(M.B(""), contextPath);
		dispatchToJsp(M.B(""));
		return true;
	}
}
