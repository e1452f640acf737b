/*
 * Turns an API reply string into a status, a message and a payload by reading XML nodes, and
 * derives a success flag from the status. Invalid input is logged and leaves every field at its
 * default.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import unnamed.StringDecoder;

public class ApiResponse {
	
	public static final int STATUS_CODE_1 = 1;
	public static final int STATUS_CODE_2 = 2;
	public static final int STATUS_CODE_3 = 3;
	public static final int STATUS_CODE_4 = 4;
	public static final int STATUS_CODE_5 = 5;
	public static final int STATUS_CODE_6 = 6;
	public static final int STATUS_CODE_7 = 7;
	public static final int STATUS_CODE_8 = 8;
	
	private static final String PAYLOAD_KEY = "payload";
	private static final String MESSAGE_KEY = "message";
	private static final String STATUS_KEY = "status";
	
	/** Status code returned by the call, -1 if missing **/
	private int status;
	/** Returned message if exists **/
	private String message;
	/** true when status > 0, false otherwise **/
	private boolean success;
	/** Returned payload if exists **/
	private String payload;
	
	public ApiResponse(String apiCallReturnedString) {
		
		// On a null or empty reply, or on XML that fails to load below, the constructor returns
		// early, so status stays 0, message and payload stay null and success stays false.
		if(apiCallReturnedString == null || apiCallReturnedString.isEmpty()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		
		XmlConfig xml = new XmlConfig(apiCallReturnedString);
		if(!xml.isLoaded()){
			LoggingFW.log(40000, this, StringDecoder.decode("") + apiCallReturnedString);
			return;
		}
		
		status  =  FileUtils.parseIntOrDefault(xml.getNodeValue(STATUS_KEY), -1);
		message =  xml.getNodeValue(MESSAGE_KEY);
		payload =  xml.getNodeValue(PAYLOAD_KEY);
		
		// Only positive codes count as success: a fallback of -1 or a parsed 0 gives false, and 3
		// gives true.
		success = status > 0;
	}

	public String getMessage() {
		return message;
	}

	public int getStatus() {
		return status;
	}

	public String getPayload() {
		return payload;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Only the status field changes; success keeps the value computed in the constructor.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public boolean isSuccess() {
		return success;
	}
}
