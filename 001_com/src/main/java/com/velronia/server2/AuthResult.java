package com.velronia.server2;

/**
 * What an {@link AuthHandler} says about a code that a user typed
 */
public enum AuthResult {
	VERIFIED, INVALID, EXPIRED, MISSING
}
