/*
 * Packs a user id, security level and extra string into an HTTP-only cookie and reads them back.
 * writeCookie serialises the values as a StyleEntry, encrypts that text with COOKIE_SECRET and
 * Base64-encodes its UTF-8 bytes. readCookie undoes the same steps in reverse order, so the two
 * must agree on key and encoding. clearCookie expires a named cookie by sending it back with a
 * zero max age.
 */
package com.velronia.web;

import com.velronia.common.exception.ProcessingException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileEncryptor;
import com.velronia.logging.Logger2;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import shared.style.StyleEntry;

import unnamed.StringDecoder;

/**
 * This class implements authentication cookie
 */
public class AuthCookie {
	/*
	 * Auth Cookie is stored in the form of a style like entry
	 * holding these items:
	 * 		euUid
	 * 		euSecLevel
	 * 		euExtra
	 */
	private static final String SEC_LEVEL_KEY = "euSecLevel";
	/**
	 * Read once from a system property when the class loads; writeCookie and readCookie both use
	 * it.
	 */
	private static final String COOKIE_SECRET = System.getProperty("velronia.cookie.key", "<COOKIE_SECRET>");
	private static final String EXTRA_KEY = "euExtra";
	private static final String UID_KEY = "euUid";

	/**
	 * Sets the cookie's max age to zero so that it will be deleted
	 */
	public void clearCookie(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
			String cookieName) {
		Cookie[] cookies = httpRequest.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					cookie.setMaxAge(0);    // -> for immediate removal
					// Every cookie with that exact, case-sensitive name is sent back, because the
					// loop does not stop at the first match.
					httpResponse.addCookie(cookie);
				}
			}
		}
	}

	/**
	 * Scans for a name match, ignoring case, and fills the caller's buffers from the first cookie
	 * that decodes to a non-empty uid, a non-empty security level and a non-null extra. Values are
	 * appended, so the buffers should start empty; false means no cookie qualified.
	 */
	public boolean readCookie(HttpServletRequest httpRequest, String cookieName,
			StringBuffer userIdSBuf, StringBuffer extraSBuf,
			StringBuffer securityLevelSBuf) {

		boolean isValid = false;

		Cookie[] cookies = httpRequest.getCookies();
		if ((cookies == null) || (cookies.length <= 0)) {
			return isValid;
		}

		for (int loop = 0; loop < cookies.length; loop++) {
			Cookie cookie = cookies[loop];
			if (cookie.getName().equalsIgnoreCase(cookieName)) {
				try {
					String cookieValue = cookie.getValue();
					char a[] = cookieValue.toCharArray();
					byte[] b = Base64Files.decode(a);
					cookieValue = new String(b, "UTF-8");
					cookieValue = FileEncryptor.decryptWithKey(cookieValue, COOKIE_SECRET);
					StyleEntry attrs = new StyleEntry(cookieValue);
					String userId = attrs.getValue(UID_KEY);
					String securityLevel = attrs.getValue(SEC_LEVEL_KEY);
					String extra = attrs.getValue(EXTRA_KEY);
					// A cookie that fails these checks is skipped and the scan moves on to the
					// next cookie.
					if (userId == null || userId.length() <= 0 || securityLevel == null
							|| securityLevel.length() <= 0 || extra == null) {
						continue;
					}
					userIdSBuf.append(userId);
					securityLevelSBuf.append(securityLevel);
					extraSBuf.append(extra);
					isValid = true;
					break;
				} catch (Exception ex) {
					// Decode or decrypt failures are logged and the scan continues with any later
					// cookie of the same name.
					Logger2.log(20000, this, StringDecoder.decode("") + ex.getMessage());
				}
			}
		}

		return isValid;
	}

	/**
	 * @param expireInDays: in days, 0 means create transient cookie that expires when browser is closed.
	 */
	public boolean writeCookie(HttpServletResponse httpResponse, String cookieName,
			String uid, String extraInfo, int securityLevel, int expireInDays) {

		Map nameValueMap = new HashMap();
		nameValueMap.put(UID_KEY, uid);
		nameValueMap.put(SEC_LEVEL_KEY, String.valueOf(securityLevel));
		// A null extraInfo is stored as an empty string, so readCookie's non-null check on extra
		// still passes.
		nameValueMap.put(EXTRA_KEY, (extraInfo == null ? "" : extraInfo));

		StyleEntry attrs = new StyleEntry(nameValueMap);
		String cookieValue = attrs.toString();
		try {
			cookieValue = FileEncryptor.encryptWithKey(cookieValue, COOKIE_SECRET);

			byte[] b = cookieValue.getBytes("UTF-8");
			cookieValue = new String(Base64Files.encode(b));

			Cookie cookie = new Cookie(cookieName, cookieValue);
			cookie.setHttpOnly(true);

			// Zero becomes max age -1, which the servlet Cookie API treats as not stored
			// persistently. Otherwise, for example, 7 days gives 60*60*24*7 = 604800 seconds.
			if (expireInDays == 0) {
				// leave it vanish as soon as the browser is closed.
				cookie.setMaxAge(-1);
			} else {
				// expire in N days
				int seconds = 60 * 60 * 24 * expireInDays;
				cookie.setMaxAge(seconds);
			}
			httpResponse.addCookie(cookie);
		} catch (ProcessingException ex) {
			// Any failure is logged at level 40000 and reported as false, and no cookie is added.
			Logger2.log(40000, this, StringDecoder.decode("") + ex.getMessage());
			return false;
		} catch (Exception ex) {
			Logger2.log(40000, this, StringDecoder.decode("") + ex.getClass().getName()
					+ StringDecoder.decode("") + ex.getMessage());
			return false;
		}

		return true;
	}
}
