package com.velronia.wefmanager.actions;

import java.io.IOException;

import com.velronia.x.cache.RequestKeyResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.BaseHandler;

import unnamed.StringDecoder;

/**
 * Handles an expired session: redirects to an exit URL or retries a limited number of times.
 */
public class SessionTimeoutHandler extends BaseHandler {

	@Override
	public boolean handle() {

		// If a key resolver is stored in the session, use it to find the exit URL.
		// A key resolved from the request wins over the resolver's scheme.
		try {
			if (request.getSession().getAttribute("") != null) {
				RequestKeyResolver esResolver = (RequestKeyResolver) request.getSession().getAttribute("");
				String esKey = esResolver.resolveKey(request);
				if (esKey == null || esKey.trim().isEmpty()) {
					esKey = esResolver.getScheme();
				}
				
				// Find parameter for session timeout redirection
				String esExitURL = System.getProperty(StringDecoder.decode(""), esKey); 
				
				// Terminate Session
				request.getSession().invalidate();

				if (esExitURL != null) {
					redirect(esExitURL);
				}

				// Exit from the script
				return true;
			}
		} catch (Throwable th) {
			// Invalidate the session anyway and log the failure
			request.getSession().invalidate();
			LoggingFW.log(40000, 
					this, 
					StringDecoder.decode("") + th.getClass().getName() + StringDecoder.decode("") + th.getMessage());
			return true;
		}

		try {
			// Without a key resolver, either redirect directly or retry.
			if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				response.sendRedirect(StringDecoder.decode(""));
			} else {
				// timesTried
				String timesTriedParam = request.getParameter(StringDecoder.decode(""));
				if (timesTriedParam == null) {
					timesTriedParam = "";
				}
				int timesTried = FileUtils.parseInt(timesTriedParam, 0);
				timesTried--;
				request.setAttribute(StringDecoder.decode(""), timesTried + "");
				if (FileUtils.parseInt(timesTriedParam, 0) > 0) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
	
				if (timesTried > 0) {
					response.sendRedirect(StringDecoder.decode("")+timesTried);
				} else {
					// No tries left, redirect to an error page
					redirectTo(StringDecoder.decode(""));
				}
			}
		} catch (IOException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
		request.getSession().invalidate();
		return true;
	}
}
