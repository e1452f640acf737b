package com.velronia.sradef.config;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles a request for a page.
 */
public interface Handler {

	public void handle( HttpServletRequest request, HandlerState state, String page );
}
