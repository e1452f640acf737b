package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.ShutdownManager;

import unnamed.M;

/**
 * Handles requests for terminating SRADEF.  The client address of the request is checked
 * before the shutdown is started.
 */
public class TerminateApp extends RequestHelper {
	
	@Override
	public boolean handle () {
		String clientIp = ClientAddressResolver.getClientIp(request);
		if (! clientIp.startsWith("") && ! clientIp.startsWith(M.B("")) && ! clientIp.startsWith(M.B(""))) {
			displayError (M.B(""), M.B(""));
		} else {
			// Shut down SRADEF for the requesting client address
			displayError (M.B(""), M.B("") + ClientAddressResolver.getClientIp(request) + M.B(""));
			ShutdownManager.getInstance().shutdownImmediately(ClientAddressResolver.getClientIp(request));
		}
		return true;
	}
}
