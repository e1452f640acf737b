/*
 * Parses one audit log line, given to the constructor, into date, time, address, session, user,
 * event and message fields that the getters expose. Parsing happens once, at construction, and a
 * rejected line leaves every field as an empty string.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.Tokenizer;

import unnamed.StringDecoder;

public class AuditLogReader {

	private String date = "";
	private String time = "";
	private String ipAddress = "";
	private String sessionId = "";
	private String userId = "";
	private String event = "";
	private String message = "";

	public String getEvent() { return event; }
	public String getDate() { return date; }

	private void parseLine(String line){
		if(line == null || line.trim().length() == 0){
			return;
		}

		Tokenizer tk = new Tokenizer(line, StringDecoder.decode(""));

		// A line with fewer than 8 tokens is rejected whole, so no field is ever set partly; token
		// 2 is never read.
		if (tk.countTokens() < 8) {
			return;
		}

		date = tk.getToken(0);
		time = tk.getToken(1);
		ipAddress = tk.getToken(3);
		sessionId = tk.getToken(4);
		userId = tk.getToken(5);
		event = tk.getToken(6);
		message = tk.getRemainder(6);
	}

	public String getMessage() {
		return message;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getTime() {
		return time;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public AuditLogReader(String line){
		parseLine(line);
	}
}
