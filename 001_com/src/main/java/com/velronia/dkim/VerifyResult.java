/*
 * Lists the outcomes a DKIM check can report, including a missing public key.
 */
package com.velronia.dkim;

/**
 * The outcome of checking a message's DKIM signature
 */
public enum VerifyResult {
	NONE, PASS, KEY_NOT_FOUND, FAIL, ERROR
}
