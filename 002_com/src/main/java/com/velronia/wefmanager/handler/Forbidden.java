package com.velronia.wefmanager.handler;

import unnamed.StringDecoder;

/**
 * 	Shown when a user tries to access a resource but lacks sufficient privilege to do so. 
 */
public class Forbidden extends SynaManHandler{

	@Override
	public boolean handle() {
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
	
}
