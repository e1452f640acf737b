/*
 * Logs in with a token from the request. It looks up connection settings for that token and
 * accepts them only if their path equals the current user id, ignoring case. Then it stores the
 * host in the session and the address in the request before forwarding.
 */
package com.velronia.wefmanager.actions;

import com.velronia.wefmanager.license2.ConnectionSettings;
import com.velronia.wefmanager.license2.DfdHolderStore;

import unnamed.StringDecoder;

/**
 * To perform token based login.
 */
public class TokenLoginHandler extends BaseDiagnosticServlet {

	@Override
	public boolean handle() {
		String token = request.getParameter("");
		if (token == null) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		} 
		DfdHolderStore dhStore = new DfdHolderStore(token);
		ConnectionSettings conSettings = dhStore.findHolder();
		if (conSettings == null) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}
		// Each of the three rejections alerts, redirects and returns false, so only a matching
		// holder reaches the forward.
		if (!conSettings.getPath().equalsIgnoreCase(dispatcher.getUserId())) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}
		
		// Assign parameters
		request.getSession().setAttribute("", conSettings.getHost());
		request.setAttribute("", conSettings.getAddress());

		dispatcher.forward(StringDecoder.decode(""), request, response);			
		return true;
	}
}
