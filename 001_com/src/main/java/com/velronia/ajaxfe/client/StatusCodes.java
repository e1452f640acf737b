/*
 * Carries a state code and a message. The state starts at STATE_NONE, and setState accepts any int
 * without checking it against the constants.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class StatusCodes implements Serializable{
	public static final int STATE_NONE = 0;
	public static final int STATE_PENDING = 4;
	public static final int STATE_DONE = 1;
	public static final int STATE_ERROR = 3;
	public static final int STATE_OPEN = 2;
	public static final int STATE_CLOSED = 4;
	
	private String message;
	private int state = STATE_NONE;
	
	public void setState(int s) { state = s; }
	public int getState(){ return state; }
	public void setMessage(String m) { message = m;}
	public String getMessage() { return message; }
}
