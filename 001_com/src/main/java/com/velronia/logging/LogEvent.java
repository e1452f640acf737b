package com.velronia.logging;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

/**
 * Encapsulate data pertaining to a log entry.
 */
public class LogEvent implements Serializable {

	public long getStartMillis() {
		return startMillis;
	}

	public String getCategory() {
		return category;
	}

	public void setHostAddress(String hostAddress) {
		LogEvent.hostAddress = hostAddress;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getLoggerName() {
		return loggerName;
	}

	protected static String hostAddress = null;
	protected long startMillis;
	protected long id; // easy matching
	protected int level;
	protected long endMillis;
	protected String loggerName;
	protected String category;
	protected String message;
	protected String threadName;
	protected String source;

	/** Create a new Logging record. */
	public LogEvent(int level, long id) {
		if (hostAddress == null) {
			try {
				hostAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				hostAddress = ""; //$NON-NLS-1$
			}
		}

		this.id = id;
		this.level = level;
		this.startMillis = 0;
		this.endMillis = -1;
	}

	/** @return the log level numeric of this log record */
	public int getLevel() {
		return level;
	}

	/**
	 * System.currentTimeMillis() at the time this record is completed
	 */
	public void finish(String threadName) {
		endMillis = System.currentTimeMillis();
		this.threadName = threadName;
	}

	/**
	 * @return the end time in millis
	 */
	public long getEndMillis() {
		return endMillis;
	}

	public String toLogLine() {
		if (endMillis == -1) {
			return StringDecoder.decode("") + loggerName + StringDecoder.decode("") + level + StringDecoder.decode("") + id
					+ StringDecoder.decode("") + category + StringDecoder.decode("") + message;
		} else {
			return StringDecoder.decode("") + loggerName + StringDecoder.decode("") + level + StringDecoder.decode("") + id
					+ StringDecoder.decode("") + elapsedMillis() + StringDecoder.decode("") + category
					+ StringDecoder.decode("") + message;
		}
	}

	/**
	 * System.currentTimeMillis() at the time this record is created
	 */
	public void begin(String message) {
		startMillis = System.currentTimeMillis();
		this.message = message;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setSource(String string) {
		source = string;
	}

	public void setLoggerName(String string) {
		loggerName = string;
	}

	/** @return the id. */
	public long getId() {
		return id;
	}

	/**
	 * Force endMillis
	 * 
	 * @param endMillis
	 */
	public void setEndMillis(long endMillis) {
		this.endMillis = endMillis;
	}

	/**
	 * @return hostAddress
	 */
	public String getHostAddress2() {
		return hostAddress;
	}

	public long elapsedMillis() {
		if (endMillis == -1) {
			return -1;
		} else {
			return (endMillis - startMillis);
		}
	}

	/**
	 * Return the log record as a <b>string</b>
	 */
	@Override
	public String toString() {
		return hostAddress + StringDecoder.decode("") + startMillis + StringDecoder.decode("") + endMillis
				+ StringDecoder.decode("") + toLogLine();
	}

	/*
	 * Getters and Setters
	 */

	public String getMessage() {
		return message;
	}

	public String getSource() {
		return source;
	}

	public void setStartMillis(long l) {
		startMillis = l;
	}

}
