/*
 * Shows or saves a host text entry kept by PageStore for the current site. handle branches on
 * whether a decision parameter was sent: without it, the stored text for a key is rendered in a
 * JSP; with it, the submitted URL is written and the user is redirected to a stored page query.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.PageStore;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Allows editing of the host text file.
 * 
 */

public class ModifyHostText extends RequestHelper {

    /**
     * Shows the host text, or saves it and redirects.
     */
	@Override
	public boolean handle() {

		String decisionText = request.getParameter(StringDecoder.decode(""));
		String redirectTo = request.getParameter(StringDecoder.decode(""));
		
		if (decisionText == null) {
			showHostText();
		} else {
			saveHostText();
			// The lookup is keyed by the redirect parameter; an empty result, or an IOException
			// from sendRedirect, falls through to displayError below.
			String overrideUrl = PageStore.getInstance().getPageQuery(request, redirectTo);
			if (!overrideUrl.isEmpty()) {
				try {
					response.sendRedirect(overrideUrl);
					return true;
				} catch (IOException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return true;
	}

	/**
	 * Show the host text.
	 */
	private void showHostText() {
		String key = request.getParameter(StringDecoder.decode(""));
		String text = PageStore.getInstance().getPageUrl(request, key);
		request.setAttribute(StringDecoder.decode(""), text);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Save the host text.
	 */
	private void saveHostText() {
		String key = request.getParameter(StringDecoder.decode(""));
		String pageUrl = request.getParameter(StringDecoder.decode(""));
		// The current site's name is passed so the entry is written for that site.
		PageStore.getInstance().writeFile(SiteManager.getInstance().getSiteName(request), pageUrl, key);
	}
}
