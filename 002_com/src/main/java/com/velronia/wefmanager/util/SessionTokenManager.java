/*
 * Maps random tokens to a user login and the client address they were made for, and authenticates
 * requests in one of three ways: an AuthWorker that is already authenticated, a valid token passed
 * in place of the user name, or a user name and password checked by the security manager. All
 * tokens live in one table held by the singleton. Each successful lookup renews a token's 30
 * minute idle window, and an expired token is removed the next time it is looked up.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.AuthWorker;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 *
 * This class is responsible for associating session identifiers (originally passed in the parameter
 * of the request) with IP address and credentials.
 */

public class SessionTokenManager {

	private static SessionTokenManager instance = null;
	public static SessionTokenManager getInstance(){
		if(instance==null){
			instance = new SessionTokenManager();
		}
		return instance;
	}

	private SessionTokenManager(){
		// Register an empty token mapped to an empty user login
		Token t = new Token();
		t.token = "";
		t.clientIp = "";
		t.userLogin = "";
		tokens.put(t.token,t);
	}

	private Hashtable<String, Token> tokens = new Hashtable<String, Token>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private static class Token{
		String clientIp;
		String userLogin;
		long   lastAccess = System.currentTimeMillis();
		long   created    = lastAccess;
		/**
		 * 130 random bits written in base 32, at most 26 characters.
		 */
		String token      = new BigInteger(130, RANDOM).toString(32);

		public boolean isExpired(){

			// A token expires 30 minutes after its last access
			if ( lastAccess + (1000L*60*30) < System.currentTimeMillis() ){
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns the login for a known, unexpired token, or null for a null, unknown or expired one;
	 * a hit refreshes lastAccess.
	 */
	private String resolveToken(String inToken, String clientIp){
		if ( inToken == null ){
			return null;
		}

		Token t = tokens.get(inToken);
		if ( t == null ){
			return null;
		}

		if ( t.isExpired() ){
			tokens.remove(inToken);
			return null;
		}

		/*
		 * A mismatching client address is only logged
		 */

		if ( ! t.clientIp.equals(clientIp) ){
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
					.append(clientIp).toString());
		}

		t.lastAccess = System.currentTimeMillis();
		return t.userLogin;
	}

	public String createToken(String userLogin, String clientIp){
		Token t = new Token();
		t.userLogin = userLogin;
		t.clientIp = clientIp;

		tokens.put(t.token, t);
		return t.token;
	}

	public boolean authenticate(HttpServletRequest req, AuthWorker auth){

		String token = auth.getSessionToken();
		if( token != null && auth.getAuthLevel() >= 1 ){
			req.getSession().setAttribute(StringDecoder.decode(""), token);
			return true;
		}

		String u = req.getParameter(StringDecoder.decode(""));
		String p = req.getParameter("");
		String clientIp = ClientAddressResolver.getClientIp(req);

		int level;

		if (u != null) {
			u = u.trim();
		}

		// The trimmed user parameter is tried as a token first; u and p are checked as credentials
		// only when the token resolves to no login.
		String mapUser = resolveToken(u,clientIp);
		if ( mapUser == null ){
			if ( u == null || p == null ){
				return false;
			} else {
				level = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(u, p, req);
			}
		} else {
			// A token hit gives the AuthWorker the mapped login and its level, while the password
			// path leaves the AuthWorker unchanged.
			level = com.velronia.sradef.config.SecurityManager.getInstance().getUserLevel(mapUser);
			u = mapUser;
			auth.setUserLogin(u);
			auth.setAccessLevel(level);
		}

		// A level of 1 or more, for example 2 from either path, stores the login in the session; a
		// level of 0 or below fails.
		if (level >= 1) {
			req.getSession().setAttribute(StringDecoder.decode(""), u);
			return true;
		} else {
			return false;
		}
	}
}
