/*
 * Contract for checking a submitted code, sending a code to an address and getting a challenge,
 * with results pass, fail, error or missing.
 */
package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

public interface TwoFactorValidator {

	enum TFAValidatorResults {
		pass, fail, error, missing
	}

	public TFAValidatorResults validate(HttpServletRequest httpRequest, 
			String address, String tokenId, String code);
	
	public void sendCode(HttpServletRequest httpRequest,
			String address, String tokenId);
	
	public String getChallenge(String personaId);
	
}
