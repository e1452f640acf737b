/*
 * Accepts one sender name and needs no login. For incoming data it prints the sender, recipient
 * and text to standard output, echoes the raw bytes and writes them to a fixed file.
 */
package com.velronia.net.server;


import com.velronia.commons.util.FileUtil2;
import java.util.List;

import unnamed.StringDecoder;

public class ConsoleHandler implements ServerHandler {

	@Override
	public boolean verify(String clientFrom, String encryptedAuth) {
		// A null sender is rejected. Otherwise the sender is matched against a decoded name,
		// ignoring case. The encrypted auth argument is never checked.
		if (clientFrom != null && clientFrom.equalsIgnoreCase(StringDecoder.decode(""))) return true;
		return false;
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public String handleRequest(String token, String clientFrom, String serverTo) {
		return null;
	}
	
	@Override
	public void onError(String msg) {
		System.err.println(msg);
	}
	
	@Override
	public String handleData(String token, String from, String to, List<String> clientTo, String data, byte[] byteArray) {
		System.out.println(new StringBuilder().append(StringDecoder.decode("")).append(from).append(StringDecoder.decode("")).append(to).append(StringDecoder.decode("")).append(data).toString());
		System.out.println(new String(byteArray));
		FileUtils.writeBytesToFile(StringDecoder.decode(""), byteArray);
		return "";
	}

	@Override
	public boolean requiresLogin() {
		return false;
	}


}
