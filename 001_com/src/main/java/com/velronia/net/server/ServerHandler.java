package com.velronia.net.server;

import java.util.List;

public interface ServerHandler {

	public boolean verify(String clientFrom, String encryptedAuth);
	
	public boolean isOpen();

	public boolean requiresLogin();
	
	public String handleRequest(String token, String clientFrom, String serverTo);
	public void onError(String msg);
	public String handleData(String token, String from, String to, List<String> clientTo, String data, byte[] byteArray);
}
