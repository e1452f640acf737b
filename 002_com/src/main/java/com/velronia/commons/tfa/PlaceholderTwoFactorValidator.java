/*
 * Stub validator: getChallenge and validate return null, which TwoFactorAuthManager.verify counts
 * as failure, and sendCode sends nothing.
 */
package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

public class PlaceholderTwoFactorValidator implements TwoFactorValidator {

	@Override
	public String getChallenge(String userId) {
		return null;
	}

	@Override
	public void sendCode(HttpServletRequest request, String userId, String tfaData) {
		// For placeholder we do nothing
		return;
	}

	@Override
	public TFAValidatorResults validate(HttpServletRequest request, String userId, String tfaData, String code) {
		return null;
	}

}
