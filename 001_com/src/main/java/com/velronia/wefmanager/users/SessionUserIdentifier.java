/*
 * Returns the login of the AuthWorker stored in the HTTP session. It returns an empty string when
 * none is stored or when the worker's flags are below 1.
 */
package com.velronia.wefmanager.users;

import com.velronia.ajaxfe.audit.UserIdentifier;
import com.velronia.sradef.servlet.helper.AuthWorker;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SessionUserIdentifier implements UserIdentifier {
	@Override
	public String getUserCurrentUserId(HttpServletRequest req) {
		// getSession() creates a session if the request has none.
		AuthWorker router = (AuthWorker) req.getSession().getAttribute(StringDecoder
				.decode(""));
		if (router == null) {
			return "";
		} else if (router.getFlags() < 1) {
			return "";
		}
		return router.getUserName();
	}
}
