/*
 * RequestAuthorizer that authorizes every request for any folder, ignoring both arguments.
 */
package com.velronia.e.files;

import com.velronia.auth.RequestAuthorizer;

import javax.servlet.http.HttpServletRequest;

public class AllowAllAccess implements RequestAuthorizer {

	@Override
	public boolean isAuthorized(HttpServletRequest req, String folder) {
		return true;
	}
}
