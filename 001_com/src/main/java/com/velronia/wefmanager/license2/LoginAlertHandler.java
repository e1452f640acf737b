/*
 * Sends a login alert mail for router pages whose flags equal 2, using an encrypted cookie that
 * remembers the last alerted login per name so repeat logins from one browser are only logged. The
 * cookie value is a C map of name and time in milliseconds, encrypted with a fixed key, then
 * Base64 encoded; findLastLoginTime undoes these steps in reverse. Afterwards the request is
 * forwarded only if the router reports it authenticated.
 */
package com.velronia.wefmanager.license2;

import com.velronia.core.error.ProcessingException;
import com.velronia.util.Base64Files;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.sradef.servlet.PageRouter;
import com.velronia.sradef.web2.RequestFilter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;
import x.v.C;

public class LoginAlertHandler implements RequestFilter {


	private static final String LOGIN_ALERT_COOKIE = "synaman-lalt";
	private static final String ENCRYPTION_KEY = "CHANGE_ME_KEY_16";


	/**
	 * Returns the stored time from the first cookie whose decoded name equals user ignoring case,
	 * or null when there are no cookies or none match.
	 */
	private String findLastLoginTime(String user, final HttpServletRequest req) {

		String time = null;

		Cookie[] cookies = req.getCookies();
		if(cookies != null && cookies.length > 0) {
			Cookie loginCookie;
			for(int i=0; i<cookies.length; i++) {

				loginCookie = cookies[i];
				if(loginCookie.getName().equalsIgnoreCase(LOGIN_ALERT_COOKIE)) {

					// A failure to decode, decrypt or parse one cookie skips it and the loop goes
					// on to the next.
					try {
						String encrypted = loginCookie.getValue();

						byte[] dec = Base64Files.decode(encrypted.toCharArray());
						encrypted = new String(dec, "UTF-8");

						encrypted = FileEncryptor.decryptWithKey(encrypted, ENCRYPTION_KEY);

						C lalt = new C(encrypted);
						String storedUser = lalt.k_11(StringDecoder.k(""));
						String secTime = lalt.k_11(StringDecoder.k(""));

						if(storedUser.equalsIgnoreCase(user)) {
							time = secTime;
							break;
						}
					} catch(Exception ex) {
						// Errors are logged and the cookie is skipped
						Logger2.log(20000, this, StringDecoder.k("") + ex.getMessage());
					}
				}
			}
		}
		return time;
	}


	/**
	 * Returns null if encryption or encoding fails; the caller still sets the cookie with that
	 * null value.
	 */
	private String createLoginCookieValue(final String user) {

		String time = System.currentTimeMillis() + "";
		Map<String, String> attr = new HashMap<String, String>();
		attr.put(StringDecoder.k(""), user);
		attr.put(StringDecoder.k(""), time);
		C lalt = new C(attr);
		String value = lalt.toString();
		try {

			String enc = FileEncryptor.encryptWithKey(value, ENCRYPTION_KEY);
			// Base64 encode to plain ASCII
			byte[] bytes = enc.getBytes("UTF-8");
			value = new String(Base64Files.encode(bytes));

		} catch(ProcessingException ex) {
			Logger2.log(40000, this, StringDecoder.k("") + ex.getMessage());
			return null;
		} catch (Exception uex){
			//Safety, ignore the cookie by returning null value
			Logger2.log(40000, this, StringDecoder.k("") + uex.getClass().getName() + StringDecoder.k("") + uex.getMessage());
			return null;
		}
		return value;
	}


	/**
	 * Sends a login alert for pages that require authentication unless a recent alert cookie is
	 * present, then forwards the request if the client is authenticated.
	 */
	@Override
	public boolean handleRequest(PageRouter router, HttpServletRequest req, HttpServletResponse res) {

		PageRouter pr = router;

		final String cookieName = LOGIN_ALERT_COOKIE;

		// The page name is what gets stored in and matched against the cookie as the user.
		if(pr.getFlags() == 2) {

			String lastTime = findLastLoginTime(router.getPageName(), req);
			boolean sendAlert = true;
			// When the property matches the decoded value, the cookie is ignored and every attempt
			// alerts; otherwise a numeric stored time is logged as a formatted time and the alert
			// is suppressed.
			if( ! System.getProperty("send.login.alerts.for.every.attempt", "false").equals(StringDecoder.k("")) ){
				if(lastTime != null && FileUtils.isNumber(lastTime)) {
					String alert = StringDecoder.k("");
					alert += FileUtils.formatTime(FileUtils.parseLong(lastTime, 0));
					Logger2.log(20000, this, alert);
					sendAlert = false;
				}
			}

			// The new cookie carries the current time, so later requests that send it back are
			// logged instead of alerted.
			if(sendAlert) {
				String value = createLoginCookieValue(router.getPageName());
				Cookie login = new Cookie(cookieName, value);
				login.setHttpOnly(true);
				int maxAge = 43200000;
				login.setMaxAge(maxAge);
				res.addCookie(login);
				AlertManager.getInstance().sendTemplatedMail(ClientAddress.fromRequest(req), router.getPageName(), req.getHeader(StringDecoder.k("")));
			}
		}

		// The alert above has already been sent whether or not this check passes.
		if( pr.isAuthenticated(req)) {
			pr.forwardWithPath(StringDecoder.k(""), req, res);
			return true;
		} else {
			return false;
		}
	}
}
