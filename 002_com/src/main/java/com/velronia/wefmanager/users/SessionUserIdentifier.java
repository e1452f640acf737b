package com.velronia.wefmanager.users;

import com.velronia.ajaxfe.audit.UserIdentifier;
import com.velronia.sradef.servlet.helper.RequestHelper;

import javax.servlet.http.HttpServletRequest;

/**
 * Names the user logged in the session of a request, for the audit trail and the folder lookups.
 */
public class SessionUserIdentifier implements UserIdentifier {

	@Override
	public String getUserCurrentUserId(HttpServletRequest request) {
		Object login = request.getSession().getAttribute(RequestHelper.LOGGED_IN_USER_NAME);
		return login == null ? "" : login.toString();
	}
}
