package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Matches an HTTPServlet request with a custom logic.
 *
 */
public interface RequestMatcher {
	public abstract boolean accepts(HttpServletRequest request);
}
