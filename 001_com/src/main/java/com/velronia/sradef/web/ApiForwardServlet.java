package com.velronia.sradef.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Forward servlet that sets its own request attribute and uses its own delimiter.
 */
public class ApiForwardServlet extends ForwardServlet {
	@Override
	protected void dispatch( HttpServletRequest req, HttpServletResponse resp) {
		req.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
		super.dispatch( req, resp);
	}
	
	@Override
	protected String getDelimiter() {
		return StringDecoder.decode( "");
	}
}
