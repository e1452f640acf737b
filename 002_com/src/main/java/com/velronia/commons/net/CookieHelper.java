package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import unnamed.StringDecoder;

public class CookieHelper {
	/** 
	 * The key to encrypt cookie values: the system property velronia.cookie.key, else the built-in one. When it is
	 * changed, existing cookies can no longer be read.
	 */ 
	private static final String ENCRYPTION_KEY = System.getProperty("velronia.cookie.key", "<cookie-encryption-key>"); //$NON-NLS-1$ //$NON-NLS-2$

	/** Key used to read security level from encrypted JSON cookie. Changing this will impact reading JSON 
	 *  entries from existing cookies */
	private static final String SECURITY_LEVEL_KEY = "euSecLevel"; //$NON-NLS-1$
	private static final String EXTRA_KEY = "euExtra"; //$NON-NLS-1$
	private static final String UID_KEY = "euUid"; //$NON-NLS-1$
	/**
	 * Deletes a cookie.
	 * @param httpRequest request object
	 * @param httpResponse response object
	 * @param cookieName name of cookie to delete
	 */
	public void deleteCookie(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String cookieName) {
		Cookie cookies[] = httpRequest.getCookies();
		if (cookies!=null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					cookie.setMaxAge(0);
					httpResponse.addCookie(cookie);
				}
			}
		}		
	}
	/**
	 * Reads the cookie, decrypts and stores the values into StringBuffers.
	 * @param httpRequest
	 * @param cookieName
	 * @param uid
	 * @param extra
	 * @param securityLevel
	 * @return true if the cookie is read, false otherwise.
	 */
	public boolean readEncryptedCookie(HttpServletRequest httpRequest, String cookieName, StringBuffer uid, StringBuffer extra, StringBuffer securityLevel) {

		// Read cookie from the request and decrypt its content
		Cookie cookies[] = httpRequest.getCookies();
		if (cookies != null && cookies.length > 0) {
			for (int i=0;i<cookies.length; i++) {
				if (cookies[i].getName().equalsIgnoreCase(cookieName)) {
					try {
						String encodedPwd = cookies[i].getValue();
						String encryptedPwd = new String(ByteCodec.decode( encodedPwd.toCharArray()), "UTF-8"); //$NON-NLS-1$
						String decryptedPwd = FileEncryptor.decryptWithPassword(encryptedPwd, ENCRYPTION_KEY);
						JSONObject jsonObject = new JSONObject(decryptedPwd);

						String uidString = jsonObject.getString(UID_KEY);
						String secLevelString = jsonObject.getString(SECURITY_LEVEL_KEY);
						String extraString = jsonObject.getString(EXTRA_KEY);
						
						if (uidString!=null && uidString.length() > 0 && secLevelString!=null && secLevelString.length() > 0 && extraString!=null) {
							uid.append(uidString);
							securityLevel.append(secLevelString);
							extra.append(extraString);
							return true;
						}
					}catch (Exception e) {
						LoggingFW.log(20000, this, StringDecoder.decode("")+e.getMessage()); //$NON-NLS-1$
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Sets an encrypted cookie. To delete a cookie, set the the maxAge to 0.
	 * @param httpResponse servlet response object to use to set the cookie
	 * @param cookieName name of the cookie to set
	 * @param uid the user Id to store in the cookie
	 * @param extra additional information to store in the cookie. Can be null.
	 * @param securityLevel security level information
	 * @param maxAgeInDays lifetime of the cookie in days; 0 expires it immediately.
	 * @return true if successfully created/added the cookie.
	 */
	public boolean setEncryptedCookie(HttpServletResponse httpResponse, String cookieName, String uid, String extra, int securityLevel, int maxAgeInDays) {
		Map<String, String> cookie = new HashMap<String, String>();
		cookie.put(UID_KEY, uid);
		cookie.put(SECURITY_LEVEL_KEY, securityLevel+""); //$NON-NLS-1$
		cookie.put(EXTRA_KEY, extra==null? "":extra);  //$NON-NLS-1$
		
		JSONObject jsonCookie = new JSONObject(cookie);
		String cookieString = jsonCookie.toString();
		
		try {
			cookieString = FileEncryptor.encryptWithPassword(cookieString, ENCRYPTION_KEY);
			cookieString = new String(ByteCodec.encode( cookieString.getBytes("UTF-8"))); //$NON-NLS-1$
			
			Cookie newCookie = new Cookie(cookieName, cookieString);
			newCookie.setHttpOnly(true);
			if (maxAgeInDays==0) {
				newCookie.setMaxAge(0);
			} else {
				newCookie.setMaxAge(60*60*24*maxAgeInDays);		
			}
			httpResponse.addCookie(newCookie);
			return true;
		}
		catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());			 //$NON-NLS-1$
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+e.getMessage());			 //$NON-NLS-1$  //$NON-NLS-2$
		}
		return false;
	}
}
