/*
 * Servlet filter that answers 404 for HTTP requests whose servlet path ends with a fixed suffix
 * and is not in allowedPaths, and passes every other request down the chain. init reads two init
 * parameters, storing one in configValue and using the other to switch blocking off, and adds one
 * fixed path to the allow list.
 */
package com.velronia.wefmanager.branding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletPathFilter implements Filter {
	/**
	 * Set true by the constructor; only init can turn it off.
	 */
	private boolean enabled;
	private List<String> allowedPaths = new ArrayList<String>();
	private String configValue = "";

	public ServletPathFilter() {
		enabled = true;
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        {
			if (enabled && req instanceof HttpServletRequest) {
				HttpServletRequest httpReq = (HttpServletRequest)req;
				String servletPath = httpReq.getServletPath();
				// A null servlet path skips the check; a blocked request returns without calling
				// the chain, so no later filter or servlet sees it.
				if (servletPath != null && servletPath.endsWith(unnamed.D.k("")) && !allowedPaths.contains(servletPath)) {
					// For a non-HTTP response the request is still dropped, but nothing is sent.
					if (res instanceof HttpServletResponse) {
						((HttpServletResponse)res).sendError(HttpServletResponse.SC_NOT_FOUND);
					}
					return;
				}
			}
		}

		chain.doFilter(req, res);
	}

	public void init(FilterConfig config) throws ServletException {
		// Initialize the filter and receive the initial startup parameters
		if (config.getInitParameter(unnamed.D.k("")) != null) {
			configValue = config.getInitParameter(unnamed.D.k(""));
		}
		if (config.getInitParameter(unnamed.D.k("")) != null) {
			// enabled becomes false only when the parameter equals the fixed value exactly, since
			// equals is case-sensitive; any other value keeps the filter on.
			enabled = !config.getInitParameter(unnamed.D.k("")).equals(unnamed.D.k(""));
		}

		// Each init call adds the entry again; a duplicate does not change the contains check.
		allowedPaths.add(unnamed.D.k(""));
	}

	public void destroy() {
		// Called when the container unloads the filter
	}
}
