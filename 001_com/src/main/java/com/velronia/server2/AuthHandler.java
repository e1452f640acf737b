package com.velronia.server2;

import javax.servlet.http.HttpServletRequest;

public interface AuthHandler {
	public AuthResult checkCode(HttpServletRequest httpRequest, 
			String address, String tokenId, String code);
	
	public void sendCode(HttpServletRequest httpRequest,
			String address, String tokenId);
	
	public String getDeliveryAddress(String personaId);
	
}
