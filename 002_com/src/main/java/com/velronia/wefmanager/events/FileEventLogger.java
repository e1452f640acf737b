/*
 * A lazily created singleton that hands each logged file event to every registered ExportListener,
 * in the order they were added. Both logEvent overloads pass their arguments through to export
 * unchanged. The single-file overload first wraps the file in a one-element list and writes a
 * debug log line with the event code and the listener count.
 */
package com.velronia.wefmanager.events;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.event.ExportListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class FileEventLogger {

	private List<ExportListener> listeners = new ArrayList<ExportListener>();
	private static FileEventLogger instance = null;

	/**
	 * Creates the instance on the first call; the private constructor means no other instance can
	 * be made.
	 */
	public static FileEventLogger getInstance() {
		if (instance == null)
			instance = new FileEventLogger();

		return instance;
	}

	public void logEvent(final HttpServletRequest request, final List<File> files, int eventCode, String path,	int zFlag, Object object, String cipher) {

		for (int i=0; i<listeners.size(); i++) {
			ExportListener listener = listeners.get(i);
			listener.export(request, files, eventCode, path, zFlag, object, cipher);
		}
	}

	public void addListener(ExportListener listener) {
		listeners.add(listener);
	}

	public void logEvent(final HttpServletRequest request, final File files, int eventCode, String path, int zFlag, Object object, String cipher) {
		
		// Listeners accept only lists, so the single file is wrapped in a list of size one.
		List<File> cpl = new ArrayList<File>(1); cpl.add(files);

		// Debug-level log at 10000, built from decoded text, the event code and the number of
		// listeners about to be called.
		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(eventCode).append(StringDecoder.decode("")).append(listeners.size()).toString());
		
		for (int w=0; w<listeners.size(); w++) {
			ExportListener listener = listeners.get(w);
			listener.export(request, cpl, eventCode, path, zFlag, object, cipher);
		}
	}

	private FileEventLogger() {}

}
