/*
 * Time-stamps trace messages and passes them to every registered TransferAgent at info or debug
 * level. A system property chooses between raw milliseconds and a formatted time for the stamp.
 * getInstance gives one lazily created shared log, and the public constructor can also make
 * separate logs.
 */
package com.velronia.commons.util.net.smtp.s;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.server.TransferAgent;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class TraceLog {
	
	private List<TransferAgent> listeners;
	/**
	 * Created on the first getInstance call, not when the class loads.
	 */
	private static TraceLog instance = null;

	public TraceLog() {
		super();
		// Starts with room for ten listeners; the list grows past that as needed.
		this.listeners = new ArrayList<TransferAgent>(10);
	}

	public void register(TransferAgent listener) {
		listeners.add(listener);
	}

	public void info(String msg) {
		// The timestamp and a separator go in front of the message before any listener sees it.
		msg = new StringBuilder().append(timestamp()).append(StringDecoder.decode("")).append(msg).toString();
		try {
			// The size is read once, before the loop; a failing listener stops the rest, and its
			// exception is logged at ERROR.
			int _size = listeners.size();
			for (int i = 0; i < _size; i++) {
				TransferAgent listener = listeners.get(i);
				listener.logInfo(msg);
			}

		} catch (Exception e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}

	}

	public void debug(String msg) {
		msg = new StringBuilder().append(timestamp()).append(StringDecoder.decode("")).append(msg).toString();
		try {
			int _size = listeners.size();
			for (int i = 0; i < _size; i++) {
				TransferAgent listener = listeners.get(i);
				// Same delivery as info, through each listener's debug method.
				listener.logDebug(msg);

			}

		} catch (Exception e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}

	}

	private String timestamp() {
		// The property is compared ignoring case; when it is absent, the default "" is compared
		// instead.
		if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""))) {
			return new StringBuilder().append(System.currentTimeMillis()).toString();
		} else {
			return FileUtil2.formatTimestamp(System.currentTimeMillis());
		}
	}
	
	public static TraceLog getInstance() { 
		if(instance == null) instance = new TraceLog();
		return instance;
	}
	
}
