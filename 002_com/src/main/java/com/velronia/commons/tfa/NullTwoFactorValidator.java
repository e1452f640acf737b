/*
 * Does nothing: it gives no challenge, sends no code, and validate returns null, which
 * TwoFactorAuthManager.verify treats as failure.
 */
package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

public class NullTwoFactorValidator implements TwoFactorValidator {

	@Override
	public String getChallenge(String userId) {
		return null;
	}

	@Override
	public void sendCode(HttpServletRequest request,  String userId, String tfaData) {}

	@Override
	public TFAValidatorResults validate(HttpServletRequest request, String userId, String tfaData, String code) {
		return null;
	}

}
