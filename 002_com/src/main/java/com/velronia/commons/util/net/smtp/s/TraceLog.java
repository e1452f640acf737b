package com.velronia.commons.util.net.smtp.s;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * The trail of the SMTP sessions: the lines sent and received
 */
public class TraceLog {

	private static final String LOG_TAG = "SMTP_SERVER_CONVERSATION";
	private static final TraceLog instance = new TraceLog();

	public static TraceLog getInstance() {
		return instance;
	}

	public void debug(String message) {
		LoggingFW.log(10000, LOG_TAG, message);
	}

	public void info(String message) {
		LoggingFW.log(20000, LOG_TAG, message);
	}
}
