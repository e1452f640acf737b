package com.velronia.net.server;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class EventLog {
	
	private List<LogWriter> listeners;
	private static EventLog instance = null;

	public EventLog() {
		super();
		this.listeners = new ArrayList<LogWriter>(10);
	}

	public void addListener(LogWriter listener) {
		listeners.add(listener);
	}

	public void logInfo(String msg) {
		msg = new StringBuilder().append(timestamp()).append(StringDecoder.decode("")).append(msg).toString();
		try {
			int _size = listeners.size();
			for (int i = 0; i < _size; i++) {
				LogWriter listener = (LogWriter) listeners.get(i);
				listener.writeInfo(msg);
			}

		} catch (Exception e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}

	}

	public void logError(String msg) {
		msg = new StringBuilder().append(timestamp()).append(StringDecoder.decode("")).append(msg).toString();
		try {
			int _size = listeners.size();
			for (int i = 0; i < _size; i++) {
				LogWriter listener = (LogWriter) listeners.get(i);
				listener.writeError(msg);

			}

		} catch (Exception e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}

	}

	private String timestamp() {
		if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""))) {
			return new StringBuilder().append(System.currentTimeMillis()).toString();
		} else {
			return FileUtil2.formatTimestamp(System.currentTimeMillis());
		}
	}
	
	public static EventLog getInstance() { 
		if(instance == null) instance = new EventLog();
		return instance;
	}
	
}
