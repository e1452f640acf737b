package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.servlet.BaseHandler;

import unnamed.StringDecoder;

/**
 * Clears the session attributes when the request does not belong to the current site, then redirects with the token.
 */

public class LoginCheck extends BaseHandler {

	@Override
	public boolean execute() {
		if (!SiteManager.getInstance().isCurrentSite(request, connection)) {
			PageProcessor.clearSessionAttributes(request);
		}
		request.setAttribute(StringDecoder.decode(""), dispatcher.getToken());
		redirectTo(StringDecoder.decode(""));
		return true;
	}

}
