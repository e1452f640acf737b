package com.velronia.wefmanager.license2;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

public class CsrfTokenManager {
	private static final String LOG_SOURCE = "UploadCrsfManager";

	/** The session attribute that holds the key of the session's upload tokens */
	public static final String SESSION_KEY = "UploadCsrfKey";
	
	private Hashtable<String, Long> tokens;
	private long lastCleanupTime;
	private static CsrfTokenManager instance = null;
	
	private CsrfTokenManager() {
		tokens = new Hashtable<String, Long>();
		lastCleanupTime = System.currentTimeMillis();
	}
	
	private void purgeExpired() {
		// Purge at most every 3 hours; tokens older than 3 days are dropped
		if (lastCleanupTime > System.currentTimeMillis() - (1000 * 60 * 60 * 3)) {
			return;
		}
		
		lastCleanupTime = System.currentTimeMillis();
		LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode(""));
		
		for (Enumeration<String> e = tokens.keys(); e.hasMoreElements();) {
			String token = e.nextElement();
			long timeStamp = tokens.get(token).longValue();
			
			if (timeStamp < (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 3))) {
				tokens.remove(token);
			}
		}		
	}
	
	/**
	 * The key that ends each upload token given to this session: a non-negative number from a secure generator, made
	 * once per session, so a token given to one user is refused in another user's session.
	 */
	public String getSessionKey(HttpSession session) {
		synchronized (session) {
			if (session.getAttribute(SESSION_KEY) == null) {
				session.setAttribute(SESSION_KEY, "" + (new SecureRandom().nextLong() & Long.MAX_VALUE));
			}
			return (String) session.getAttribute(SESSION_KEY);
		}
	}

	public boolean registerToken(String tk) {
		if (tokens.containsKey(tk)) {
			return true;
		}
		
		LoggingFW.log(10000, LOG_SOURCE, new StringBuilder(StringDecoder.decode("")).append(tokens.size()).toString());
		tokens.put(tk, new Long(System.currentTimeMillis()));
		purgeExpired();
		
		return false;
	}
	
	public static CsrfTokenManager getInstance() {
		if (instance == null) {
			instance = new CsrfTokenManager();
		}
		
		return instance;
	}
}
