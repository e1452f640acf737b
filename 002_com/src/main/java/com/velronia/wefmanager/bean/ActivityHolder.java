/*
 * Holds the latest activity of one session: user, IP address, event, data, session id and
 * timestamp. It sorts newest first and renders the time elapsed since the last activity.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;

import unnamed.StringDecoder;

public class ActivityHolder implements Comparable<ActivityHolder> {

	private long 	lastActivityAt;
	private String 	ipAddress;
	private String 	data;
	private String 	userId;
	private String 	event;
	private String	sessionId;
	
	
	public String getLastActivityString() {
		// Milliseconds since the last activity. Example: an activity 90,000 ms ago is formatted by
		// FileUtils.formatElapsedTime and then a fixed suffix is appended. An unset timestamp of 0
		// measures from the epoch.
		long delta 	= System.currentTimeMillis() - lastActivityAt;
		String time = FileUtils.formatElapsedTime(delta);
		return time + StringDecoder.decode("");
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public void setLastActivityAt(long lastActivityAt) {
		this.lastActivityAt = lastActivityAt;
	}
	public long getLastActivityAt() {
		return lastActivityAt;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public String getData() {
		return data;
	}
	public String getUserId() {
		return userId;
	}
	public String getEvent() {
		return event;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public void setData(String data) {
		this.data = data;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public String getSessionId() {
		return sessionId;
	}
	
	
	
	/**
	 * Descending by lastActivityAt: 2000 against 1000 returns -1, so the newer entry sorts first.
	 * Direct comparisons avoid casting a long difference to int.
	 */
	@Override
	public int compareTo(ActivityHolder targetObj) {
		
		if ( lastActivityAt > targetObj.lastActivityAt ) {
			return -1;
		}
		if ( lastActivityAt < targetObj.lastActivityAt ) {
			return 1;
		}
		
		return 0;		
	}
}
