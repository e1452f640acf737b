package com.velronia.sradef.backup;

import com.velronia.sradef.servlet.PageRouter;
import com.velronia.sradef.web2.RequestFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the RequestFilter that gets a chance to handle a request before the
 * regular processing.
 * 
 * @see RequestFilter
 * @see PageRouter
 */
public class ActionRegistry {
	private RequestFilter filter = null;
	private static ActionRegistry instance = null;
	
	/**
	 * Private constructor so that no other class can create an instance of ActionRegistry.
	 */
	private ActionRegistry() {}
	
	/**
	 * Sets the RequestFilter used by the current Web application.
	 * 
	 * @return the previously set filter.
	 */
	public RequestFilter setFilter(RequestFilter rlFilter) {
		RequestFilter previous = filter;
		this.filter = rlFilter;
		return previous;
	}
	
	public boolean handleRequest(PageRouter router, HttpServletRequest req, HttpServletResponse rsp) {
		if (router == null) return false;
		if (filter != null) {
			return filter.handleRequest(router, req, rsp);
		}
		return false;
	}
	
	/**
	 * Returns the singleton instance of ActionRegistry.
	 * 
	 * @return the singleton instance of ActionRegistry.
	 */
	public static ActionRegistry getInstance() {
		if (instance == null) instance = new ActionRegistry();
		return instance;
	}
	
}
