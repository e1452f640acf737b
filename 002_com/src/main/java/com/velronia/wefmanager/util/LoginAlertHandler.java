/*
 * Runs as a Checker after authentication. When the login result is 2, it looks for an encrypted
 * cookie recording the last alert sent for this user. If none is found, its timestamp fails
 * validation, or the property test passes, it sets a fresh cookie and asks SecurityEventMailer to
 * send an email with the client IP, the user id and a request header. Cookie values are JSON
 * holding the user id and a millisecond timestamp, encrypted with a fixed password and then
 * ByteCodec-encoded. Last, it redirects when the AuthWorker says one is needed.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.AuthWorker;
import com.velronia.sradef.web.Checker;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import unnamed.StringDecoder;

/**
 * Sends an alert for failed login attempts. A cookie records when the last
 * alert for a user was sent; a system property can force an alert for every
 * attempt.
 */
public class LoginAlertHandler implements Checker {

	private static final String ENCRYPTION_KEY = "PLACEHOLDER_KEY_";
	private static final String COOKIE_NAME = "synaman-lalt";

	
	/**
	 * Returns the timestamp from the first cookie named COOKIE_NAME (case ignored) whose stored
	 * user id equals userId ignoring case. Returns null when there are no cookies or none match. A
	 * cookie that fails to decode, decrypt or parse is logged at 20000, and the search moves on to
	 * the next cookie.
	 */
	private String getLastLoginAlert(String userId, HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null && cookies.length > 0) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie c = cookies[i];
				if (c.getName().equalsIgnoreCase(COOKIE_NAME)) {
					// Hey found it
					try {
						String str = c.getValue();
						// Reverses buildCookieValue step by step (ByteCodec decode, UTF-8 bytes to
						// string, then decrypt), so the two methods must change together.
						str = new String(ByteCodec.decode(str.toCharArray()), "UTF-8");
						str = FileEncryptor.decryptWithPassword(str, ENCRYPTION_KEY);
						JSONObject js = new JSONObject(str);

						String n = js.getString(StringDecoder.decode(""));
						String t = js.getString(StringDecoder.decode(""));

						if (n.equalsIgnoreCase(userId)) {
							return t;
						}
					} catch (Exception e) {
						LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
					}
				}
			}
		} else {
			return null;
		}
		return null;
	}
	
	
	
	
	@Override
	public boolean check(AuthWorker am, HttpServletRequest req, HttpServletResponse resp) {
		if (am.getLoginResult() == 2) {
			String sentAt = getLastLoginAlert(am.getUserId(), req);
			// An alert is sent when the property equals a decoded constant, when no cookie for
			// this user exists, or when its timestamp fails FileUtil2.isValidTimestamp. Otherwise
			// only a log line with the previous send time is written.
			if (System.getProperty("send.login.alerts.for.every.attempt", "false").equals(StringDecoder.decode("")) || sentAt == null
				|| !FileUtil2.isValidTimestamp(sentAt)) {
				String ck = buildCookieValue(am.getUserId());
				Cookie c = new Cookie(COOKIE_NAME, ck);
				c.setHttpOnly(true);
				// Cookie.setMaxAge takes seconds, so 43200000 seconds is 500 days.
				c.setMaxAge(43200000);
				resp.addCookie(c);
				SecurityEventMailer.getInstance().sendSupportEmail(ClientAddressResolver.getClientIp(req), am.getUserId(),
					req.getHeader(StringDecoder.decode("")));
			} else {
				LoggingFW.log(20000, this, StringDecoder.decode("") + FileUtil2.formatDate((FileUtil2.parseLongWithFallback(sentAt, 0))));
			}
		}
		// The return value tells the caller whether a redirect was sent, whichever alert branch
		// ran.
		if (am.isRedirectNeeded(req)) {
			am.redirect(StringDecoder.decode(""), req, resp);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Puts the user id and current time under two decoded key names, then encrypts and
	 * ByteCodec-encodes the JSON. Any exception is logged at 40000 and yields null.
	 */
	private String buildCookieValue(String userId) {
		String currTime = System.currentTimeMillis() + "";
		Map map = new HashMap();
		map.put(StringDecoder.decode(""), userId);
		map.put(StringDecoder.decode(""), currTime);

		JSONObject js = new JSONObject(map);
		String str = js.toString();
		try {
			str = FileEncryptor.encryptWithPassword(str, ENCRYPTION_KEY);
			str = new String(ByteCodec.encode(str.getBytes("UTF-8")));
			return str;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return null;
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}

	

}
