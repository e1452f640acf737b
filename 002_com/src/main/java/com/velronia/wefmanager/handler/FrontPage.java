/*
 * Routes the front page purely by redirects. When the authentication setting is off, it sends one
 * redirect. Otherwise it redirects according to worker.isInstalled, and returns false only after
 * the not-installed redirect.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;

import unnamed.StringDecoder;

public class FrontPage extends RequestHelper {

	@Override
	public boolean handle() {
		boolean isAuthenticationEnabled = AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));

		if (!isAuthenticationEnabled) {
			worker.redirect(StringDecoder.decode(""), request, response);
			return true; 
		}

		if (worker.isInstalled(request)) {
			worker.redirect(StringDecoder.decode(""), request, response);
			return true;
		} else {
			worker.redirect(StringDecoder.decode(""), request, response);
			return false;
		}
	}

}
