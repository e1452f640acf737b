/*
 * Stores the client address from getRequestIp as a request attribute, then redirects.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.servlet.BaseHandler;

public class RequestIpAction extends BaseHandler {
	
	@Override
	public boolean execute() {
		String ip = getRequestIp();
		request.setAttribute(unnamed.D.k(""), ip);
		redirectTo(unnamed.D.k(""));
		return true;
	}
}
