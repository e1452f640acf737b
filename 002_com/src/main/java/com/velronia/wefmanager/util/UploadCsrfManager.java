package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

public class UploadCsrfManager {

	private static UploadCsrfManager instance = null;
	private static final String LOG_TAG = "UploadCrsfManager";

	/** The session attribute that holds the key of the session's upload tokens */
	public static final String SESSION_KEY = "UploadCsrfKey";

	private long lastCleanup = System.currentTimeMillis();	// Time of the last cleanup
	private Hashtable<String, Long> tokens = new Hashtable<String, Long>();

	private UploadCsrfManager(){}

	public static UploadCsrfManager getInstance(){
		if(instance == null){
			instance = new UploadCsrfManager();
		}
		return instance;
	}

	private void cleanup(){

		// Only cleanup once every 3 hrs...
		if ( lastCleanup > ( System.currentTimeMillis() - (3L * 60 * 60 * 1000)) ){
			return;
		}

		lastCleanup = System.currentTimeMillis();

		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
		Enumeration<String> e = tokens.keys();
		while(e.hasMoreElements()){
			String key = e.nextElement();
			if ( tokens.get(key).longValue() < ( System.currentTimeMillis() - ( 3L * 24 * 60 * 60 * 1000 )) ){
				tokens.remove(key);
			}
		}
	}

	/**
	 * The key that ends each upload token given to this session: a non-negative number from a secure generator, made
	 * once per session, so a token given to one user is refused in another user's session.
	 */
	public String getSessionKey(HttpSession session){
		synchronized (session) {
			if (session.getAttribute(SESSION_KEY) == null) {
				session.setAttribute(SESSION_KEY, "" + (new SecureRandom().nextLong() & Long.MAX_VALUE));
			}
			return (String) session.getAttribute(SESSION_KEY);
		}
	}

	public boolean checkAndRegister(String token){

		if ( tokens.containsKey(token) ){
			return true;
		} else {
			LoggingFW.log(10000, LOG_TAG, new StringBuilder(StringDecoder.decode(""))
					.append(tokens.size()).toString());

			tokens.put(token, new Long(System.currentTimeMillis()));
			cleanup();
			return false;
		}
	}
}
