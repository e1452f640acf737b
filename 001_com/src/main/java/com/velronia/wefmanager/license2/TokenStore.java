package com.velronia.wefmanager.license2;

import com.velronia.util.ClientAddress;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.servlet.PageRouter;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This class implements the logic to handle identification of the clients.
 */
public class TokenStore {
	private Hashtable<String, Token> tokens = new Hashtable<String, Token>();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static TokenStore instance = null;

	public static TokenStore getInstance() {
		if (instance == null) {
			instance = new TokenStore();
		}
		return instance;
	}

	public String createToken(String value, String address) {
		Token t = new Token();
		t.value = value;
		t.address = address;
		tokens.put(t.key, t);
		return t.key;
	}

	/**
	 * This method checks if the token is valid. It returns a null if the token
	 * has expired or does not exist. The IP addresses of the token and source
	 * from which the request is originating are compared. If the IP addresses do
	 * not match, a warning is logged and the lack of match is otherwise
	 * ignored.
	 * 
	 * 
	 * @param key
	 * @param requestAddress
	 */
	private String resolveToken(String key, String requestAddress) {
		if (key == null || key.length() == 0) {
			return null;
		}
		Token t = tokens.get(key);
		if (t == null) {
			return null;
		}

		if (t.isExpired()) {
			tokens.remove(key);
			return null;
		}

		if (!t.address.equals(requestAddress)) {
			Logger2.log(20000, this, StringDecoder.decode("") + requestAddress);
		}

		t.lastAccess = System.currentTimeMillis();

		return t.value;
	}

	/**
	 * This method tries to authenticate the user. Two methods 
	 * are used for authenticating: 
	 * 		1. Look up the user name parameter in the token store 
	 * 		2. Check the user name and password with the user registry. 
	 * 
	 * @param request 
	 * @param pageRouter 
	 * @return
	 */
	public boolean authenticate(HttpServletRequest request, PageRouter pageRouter) {
		/**
		 * If the PageRouter already holds a user with a high enough level,
		 * store it in the session and allow the request to proceed.
		 */
		String pageName = pageRouter.getPageName();
		if (pageName != null && pageRouter.getFlags() >= 1) {
			request.getSession().setAttribute(StringDecoder.decode(""), pageName);
			return true;
		}

		String username = request.getParameter(StringDecoder.decode(""));
		String password = request.getParameter(StringDecoder.decode(""));
		String requestAddress = ClientAddress.getClientAddress(request);

		int userLevel;
		
		if (username != null) {
			username = username.trim();
		}
		
		/**
		 * Attempt to authenticate the user with the token.
		 */
		String name = resolveToken(username, requestAddress);
		if ( name == null ) {
			/**
			 * Check if the user password combination are valid.
			 */
			if (username == null || password == null) {
				return false;
			}
			userLevel = UserRegistry.getInstance().authorize(username, password, request);
			
		} else {
			userLevel = UserRegistry.getInstance().getUserLevel(name);
			username = name;
			
			/** 
			 * Pass the user name and user level to the page router. 
			 */
			pageRouter.setPageName(username);
			pageRouter.setFlags(userLevel);
		}

		/**
		 * The user level is high enough. Store the user name in the session. 
		 */
		if (userLevel >= 1) {
			request.getSession().setAttribute(StringDecoder.decode(""), username);
			return true;
		}
		return false;
	}

	private TokenStore() {
	}

	private static class Token {
		String key = new BigInteger(130, RANDOM).toString(32);

		String value;

		String address; // Address of the current user
		
		long created = System.currentTimeMillis();
		
		long lastAccess = created; //  Determines when the user will time out
		
		/**
		 * The user will get logged out 30 minutes after the last access.  
		 * @return	true if the user has been logged out. False otherwise.
		 */
		boolean isExpired() {
			final int THIRTY_MINUTES_IN_MS = 1000 * 60 * 30;
			if (lastAccess + THIRTY_MINUTES_IN_MS < System.currentTimeMillis()) {
				return true;
			}
			return false;
		}
	}

}
