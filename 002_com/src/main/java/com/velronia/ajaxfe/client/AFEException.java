package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class AFEException extends Exception implements Serializable {
	
	//Whether or not, the client needs to reconnect to the server to continue
	boolean reconnectRequired;
	
	public boolean isReconnectRequired() {
		return reconnectRequired;
	}
	
	
	public AFEException( String message, boolean reconnectRequired){
		super( message);
		this.reconnectRequired = reconnectRequired;
	}
	
	public AFEException(){
		super();
	}
	
}
