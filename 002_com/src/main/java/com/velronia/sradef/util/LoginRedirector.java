/*
 * Sends users whom the AuthWorker reports as two-factor users to the controller path, and tells
 * the caller through the return value whether it did.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.AuthWorker;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides, once a login was accepted, whether the user must first be sent elsewhere: while the
 * two factor step is still pending the user goes back to the controller instead of the destination.
 */
public class LoginRedirector {

	private static LoginRedirector instance = null;

	public static LoginRedirector getInstance() {
		if (instance == null)
			instance = new LoginRedirector();
		return instance;
	}

	private LoginRedirector() {
	}

	/**
	 * @return true if the response was redirected
	 */
	public boolean redirectIfNeeded(AuthWorker worker, HttpServletRequest request, HttpServletResponse response) {
		// For everyone else nothing is written to the response, and false lets the caller continue
		// to the destination.
		if (!worker.isTwoFactorUser(request))
			return false;
		try {
			response.sendRedirect(StaticConfig.getInstance().getControllerPath());
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
		// True even when sendRedirect threw and only a log entry was written, so the caller treats
		// the response as handled either way.
		return true;
	}
}
