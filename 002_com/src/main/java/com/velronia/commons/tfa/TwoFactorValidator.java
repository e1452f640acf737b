package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * One way of proving a second factor (email, SMS, time-based codes)
 */
public interface TwoFactorValidator {

	enum TFAValidatorResults {
		pass, fail, error, missing
	}

	String getChallenge(String userId);

	void sendCode(HttpServletRequest request, String userId, String tfaData);

	TFAValidatorResults validate(HttpServletRequest request, String userId, String tfaData, String code);

	/**
	 * @return the address that codes for this user go to, or null when this validator has none
	 */
	default String findEmail(String userId) {
		return null;
	}
}
