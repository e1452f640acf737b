/*
 * Handles the change-password form by checking, in turn, that all fields are present, that the two
 * new entries match, that the old password authorizes the token's user, and that the new one
 * passes PasswordPolicy. Each failed check sets the token and a message attribute, redirects to a
 * page and returns true. On success the registry is updated and saved, then the user goes to a
 * return URL kept in the session or to a default alert page.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PasswordPolicy;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.servlet.BaseHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/** This servlet presents the change password screen */

public class LoginHandler3 extends BaseHandler {
	@Override
	public boolean execute() {
		String strToken = null;
		String strOldPassword = request.getParameter(StringDecoder.decode(""));
		String strPass1 = request.getParameter(StringDecoder.decode(""));
		String strPass2 = request.getParameter(StringDecoder.decode(""));

		// The token always comes from the dispatcher, since strToken starts as null; it names the
		// user whose password is changed.
		if (strToken == null) {
			strToken = dispatcher.getToken();
		}

		// No form fields at all means a first visit, so the empty form is shown rather than an
		// error.
		if (strOldPassword == null && strPass1 == null && strPass2 == null) {

			if (request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equals("")) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			request.setAttribute(StringDecoder.decode(""), strToken);
			redirectTo(StringDecoder.decode(""));
			return true;
		}

		else if ( (strToken != null && strOldPassword != null && strPass1 != null && strPass2 != null) == false) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), strToken);
			redirectTo(StringDecoder.decode(""));
			return true;
		}

		else if (strPass1.equals(strPass2) == false) {
			request.setAttribute(StringDecoder.decode(""), strToken);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;
		}

		// Authorize the user
		else if (UserRegistry.getInstance().authorize(strToken, strOldPassword, (HttpServletRequest)null) < 0) {
			request.setAttribute(StringDecoder.decode(""), strToken);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;
		}

		// Validate the new password
		String strMessage;
		// validate returns null for an acceptable password, otherwise a message that is appended
		// to the error text.
		if ( (strMessage = new PasswordPolicy().validate(strPass1)) != null) {
			request.setAttribute(StringDecoder.decode(""), strToken);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + strMessage);
			redirectTo(StringDecoder.decode(""));

			return true;
		}

		// The password is valid; change it
		else {
			UserRegistry.getInstance().updateUserLogin(request, strToken, strPass1, null);
			UserRegistry.getInstance().save();
		}

		// Redirect the user to where he was requesting to go.
		String strRedirect = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		if (strRedirect != null) {
			try {
				response.sendRedirect(strRedirect);
			}
			catch (IOException ioe) {
				// If the redirect fails it is logged and the return URL is reset; the session
				// attribute is removed either way.
				LoggingFW.log(40000, this, ioe.getMessage());
				resetReturnUrl();
			}
			request.getSession().removeAttribute(StringDecoder.decode(""));
		}

		// Redirect the user to where he normally goes
		else {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return true;
	}
}
