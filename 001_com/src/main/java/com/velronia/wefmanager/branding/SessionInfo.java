/*
 * Holds the details of one client session. Sessions sort newest first by start time, and getAge
 * formats the time since startTime with formatDuration.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;

import unnamed.StringDecoder;

public class SessionInfo implements Comparable<SessionInfo> {
	private String address;
	private String agent;
	private String host;
	private String sessionId;
	private String user;
	private long startTime;

	public String getAddress() {
		return this.address;
	}

	/**
	 * startTime is in milliseconds to match System.currentTimeMillis. An unset start of 0 gives
	 * the whole time since the epoch.
	 */
	public String getAge() {
		return FileUtils.formatDuration(System.currentTimeMillis() - this.startTime) + StringDecoder.decode("");
	}

	public String getAgent() {
		return this.agent;
	}
	
	public String getHost() {
		return this.host;
	} 
	
	public String getSessionId() {
		return this.sessionId;
	}

	public long getStartTime() {
		return this.startTime;
	} 
	
	public String getUser() {
		return  this.user;
	} 
	
	public void setAddress(String address) {
		this.address = address;
	} 
	
	public void setAgent(String agent) {
		this.agent = agent;
	}
	
	public void setHost(String host) {
		this.host = host;
	} 
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	} 
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	} 
	
	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	 * Reversed order: a later start returns -1, so of starts 2000 and 1000 the session started at
	 * 2000 sorts first. Equal times return 0.
	 */
	public int compareTo(SessionInfo arg0) {
		if(this.startTime > arg0.startTime){
			return(-1);
		}
		if(this.startTime < arg0.startTime){
			return(1);
		}
		return(0);
	}



}
