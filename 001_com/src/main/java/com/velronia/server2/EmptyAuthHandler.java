/*
 * AuthHandler that delivers no code and answers every lookup and check with null, so
 * TwoFactorManager.verify always reports failure for its entries.
 */
package com.velronia.server2;

import javax.servlet.http.HttpServletRequest;

public class EmptyAuthHandler implements AuthHandler {

	@Override
	public AuthResult checkCode(HttpServletRequest httpServletRequest, String personaId, String destinationAddress, String code) {
		// A null result is treated by TwoFactorManager.verify as a failed check.
		return null;
	}

	@Override
	public String getDeliveryAddress(String personaId) {
		return null;
	}

	@Override
	public void sendCode(HttpServletRequest httpServletRequest, String personaId, String destinationAddress) {
		// Do nothing
	}
	
	
}
