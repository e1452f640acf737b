/*
 * Servlet filter in which init reads two optional parameters, one into paramName and one that can
 * clear enabled, and then seeds allowedPaths with one entry. doFilter first tries the token check.
 * Only unverified HTTP requests then face the path rule, and any request not rejected goes on down
 * the chain.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Rejects requests for certain servlet paths with a 404 unless the path is allowed
 * or the request carries a matching timestamp parameter.
 */
public class WebFilter implements Filter {

	private String paramName;
	private boolean enabled;

	private List<String> allowedPaths = new ArrayList<String>();

	public WebFilter() { 
		paramName = "";
		// Replaces the list already created at the field declaration, so init always adds to a
		// fresh empty list.
		allowedPaths = new ArrayList<String>(); 
		enabled = true; 
	} 

	@Override
	public void init(FilterConfig config) throws ServletException {
		if (config.getInitParameter(StringDecoder.decode("")) != null) {
			paramName = config.getInitParameter(StringDecoder.decode(""));
		}

		if (config.getInitParameter(StringDecoder.decode("")) != null) {
			// Only an exact match of the configured value switches the filter off; any other
			// value, or a missing parameter, leaves it on.
			enabled = !config.getInitParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		}

		allowedPaths.add(StringDecoder.decode(""));
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain filterChain)
			throws IOException, ServletException {
		final String token = req.getParameter(""); 
		boolean verified = false;
		if (token != null && FileUtils.isNumeric(token)) {
			// The token is read as a time value and compared by FileUtils.compareDates with the
			// current time shifted back by a fixed 8640000000 ms; only a result of 0 verifies it.
			final long d1 = System.currentTimeMillis() - 8640000000L;
			final Date expirationDate = new Date(d1);
			final Date clientDate = new Date(Long.parseLong(token)); 
			verified = FileUtils.compareDates(expirationDate, clientDate) == 0;
		} 

		if ((!verified) && enabled && req instanceof HttpServletRequest) {
			final HttpServletRequest httpRequest = (HttpServletRequest) req;
			final String requestPath = httpRequest.getServletPath();

			if (requestPath != null && requestPath.endsWith(StringDecoder.decode("")) && (!(allowedPaths.contains(requestPath)))) {
				if (resp instanceof HttpServletResponse) {
					final HttpServletResponse httpResponse = (HttpServletResponse) resp;
					httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
				// Returning without calling the chain ends the request here, even when the
				// response is not HTTP and no error is sent.
				return;
			}
		}

		filterChain.doFilter(req, resp);
	}

}
