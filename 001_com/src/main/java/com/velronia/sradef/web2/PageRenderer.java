package com.velronia.sradef.web2;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders pages for a request.
 */
public interface PageRenderer {

	/**
	 * Determines if the page is to be rendered.
	 */
	public boolean shouldRender(HttpServletRequest req, String pageName, String method, int retVal, boolean userGroup);

	/**
	 * Handles rendering of pages.
	 */
	public void renderPage(HttpServletRequest req, String commandName, String pageName, boolean summary, int retCode, boolean userGroup);

	public String getPageName();

}
