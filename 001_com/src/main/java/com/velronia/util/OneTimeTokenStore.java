/*
 * Keeps a process-wide table of random one-time tokens, reached through getInstance. newToken
 * hashes 130 random bits, written in base 32, with Digests.hashUtf8 and stores a Token under that
 * hash. consume accepts a stored, unused token once and marks it used. Both calls first purge
 * entries older than ten minutes, so an expired token is no longer found and consume returns
 * false.
 */
package com.velronia.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

public class OneTimeTokenStore {
	private static OneTimeTokenStore instance = null;
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private static class Token {
		long created = System.currentTimeMillis();
		boolean used = false;
	}

	public static OneTimeTokenStore getInstance() {
		if (null == instance) {			
			instance = new OneTimeTokenStore();
		}
		return instance;
	}
	
	private OneTimeTokenStore() {
		super();
	}

	Hashtable<String, Token> tokens = new Hashtable<>();

	public String newToken() {
		// Tokens are derived from random data so they cannot be predicted
		String token = Digests.hashUtf8(new BigInteger(130, RANDOM).toString(32));
		tokens.put(token, new Token());
		purgeExpired();
		return token;
	}

	public void purgeExpired() {
		// 1000 ms × 60 × 10 = 600,000 ms, so a token made at time t is dropped by the first purge
		// that runs after t + 600,000 ms.
		long tenMinutes = 1000l * 60l * 10l;
		Enumeration<String> en = tokens.keys();
		while(en.hasMoreElements()) {
			String ms = en.nextElement();
			Token value = tokens.get(ms);
			if (null != value &&
				value.created < (System.currentTimeMillis() - tenMinutes)) {
				
				tokens.remove(ms);
			}
		}
	}
	public synchronized boolean consume(String token) {
		purgeExpired();
		Token t = tokens.get(token);
		if (null == t) {
			return false;
		}
				
		if (t.used) {
			return false;
			
		} else {
			// It was there and it wasn't used, mark it used so it can't be
			// used again
			t.used = true;
			return true;
		}
	}
}
