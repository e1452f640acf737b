package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.RequestHelper;

import unnamed.StringDecoder;

/**
 * When a file is not found, this handler is called  
 */
public class FileNotFound extends RequestHelper {
	
	@Override
	public boolean handle() {
		String pageUrlHost = getPageUrlHost();
		request.setAttribute(StringDecoder.decode(""), pageUrlHost);
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
	
}
