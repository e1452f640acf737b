/*
 * Authenticates a login request and then redirects the browser. The user id and password come from
 * request parameters. For the default site, SecurityManager.checkUser is tried first. If no level
 * results, an ExSITEADMIN lookup for the current site name is used instead. A failure is logged,
 * recorded with LoginWatcher and answered with a JSP. A success sets the worker's access level and
 * user name, stores them in the session and records a successful attempt. The redirect target is
 * taken from the session first, then from a request parameter accepted by
 * SimpleLoginHandler.isLocalDestination, and otherwise from the controller path plus an AppConfig
 * value.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.LoginWatcher;

import java.io.IOException;

import unnamed.StringDecoder;

public class MultiHostLoginHandler extends RequestHelper {

	@Override
	public boolean handle() {

		String userName = request.getParameter("uid");
		String password = request.getParameter(""); //$NON-NLS-1$
		String controllerPath = StaticConfig.getInstance().getControllerPath();

		// A missing user id, a blank or whitespace-only one, or a missing password re-renders the
		// form before any security or database call, while an empty password still goes on to the
		// checks.
		if (userName == null || password == null || userName.trim().length() == 0) {
			
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
			dispatchToJsp(StringDecoder.decode("")); //$NON-NLS-1$
			return true;
			
		}
		
		SecurityManager.getInstance().initializeSecurity("", StringDecoder.decode(""), false); //$NON-NLS-1$ //$NON-NLS-2$

		// -1 means "not yet authenticated": it stays -1 off the default site or when checkUser
		// returns -1, and that alone triggers the per-site administrator lookup.
		int accessLevel = -1;
		ExSITEADMIN siteAdmin = null;
		boolean isDefaultSite = SiteManager.getInstance().isDefaultSite2(request);
		
		if (isDefaultSite) {
			accessLevel = SecurityManager.getInstance().checkUser(userName, password, request);
		}		

		if (accessLevel == -1) {
			siteAdmin = new ExSITEADMIN(dbConnection);
			if (!siteAdmin.fetchByLoginID(userName, password, SiteManager.getInstance().getSiteName(request))) {
				// Only the client IP and user name are logged; the password is written as a fixed
				// mask.
				LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + userName + StringDecoder.decode("") + //$NON-NLS-1$ //$NON-NLS-2$
						"********");
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
				LoginWatcher.getInstance().recordAttempt(request, userName, userName, false);

				dispatchToJsp(StringDecoder.decode("")); //$NON-NLS-1$
				return true;
			} else {
				// The record is made read-only before it is kept in the session for later
				// requests.
				siteAdmin.setReadOnly();
				request.getSession().setAttribute("", siteAdmin); //$NON-NLS-1$
				accessLevel = siteAdmin.getACCESSLEVEL();
			}
		}

		// Whichever path succeeded, its level is the one given to the worker and to the session.
		worker.setAccessLevel(accessLevel);
		worker.setUserName(userName);
		
		LoginWatcher.getInstance().recordAttempt(request, userName, userName, true);

		request.getSession().setAttribute(StringDecoder.decode(""), String.valueOf(accessLevel)); //$NON-NLS-1$
		request.getSession().setAttribute("", userName); //$NON-NLS-1$
		String redirect = (String) request.getSession().getAttribute(StringDecoder.decode("")); //$NON-NLS-1$

		// When request has not reached the login servlet. We may not get the
		// redirect information
		// from session. In that case, try to split it off from request object
		if (redirect == null) {
			redirect = request.getParameter(""); //$NON-NLS-1$
			// A redirect taken from the request is discarded unless isLocalDestination accepts it,
			// which sends the user to the welcome page instead.
			if (redirect != null && !SimpleLoginHandler.isLocalDestination(redirect)) {
				redirect = null;
			}
		}

		// Still null? Send up to the welcome page
		if (redirect == null) {
			redirect = controllerPath + StringDecoder.decode("") + AppConfig.getInstance().getStringValue(StringDecoder.decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		// An IOException from sendRedirect is only logged, and the handler still reports the
		// request as handled.
		try {
			response.sendRedirect(redirect);
		} catch (java.io.IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}

		return true;
	}
}
