package com.velronia.wefmanager.events;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.event.ExportListener;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Hands the file events of the handlers (uploads, downloads, deletions) to the listeners registered for them.
 */
public class FileEventLogger {

	private static final FileEventLogger instance = new FileEventLogger();

	private final List<ExportListener> listeners = new CopyOnWriteArrayList<ExportListener>();

	public static FileEventLogger getInstance() {
		return instance;
	}

	public void addListener(ExportListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void logEvent(HttpServletRequest request, File file, int eventType, String login, int userLevel, Object source, String uploadId) {
		logEvent(request, Collections.singletonList(file), eventType, login, userLevel, source, uploadId);
	}

	public void logEvent(HttpServletRequest request, List<File> files, int eventType, String login, int userLevel, Object source, String uploadId) {
		for (ExportListener listener : listeners) {
			try {
				listener.export(request, files, eventType, login, userLevel, source, uploadId);
			} catch (RuntimeException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}
}
