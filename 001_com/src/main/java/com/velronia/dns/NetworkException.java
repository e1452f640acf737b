/*
 * Checked IOException subtype for network failures, with an optional message.
 */
package com.velronia.dns;

import java.io.IOException;

public class NetworkException extends IOException{

	public NetworkException(){
		
	}
	
	public NetworkException(String msg){
		super(msg);
	}
	
}
