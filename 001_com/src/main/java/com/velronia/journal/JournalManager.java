/*
 * Delivers file-operation records to registered JournalListeners through a lazily created shared
 * instance. record does nothing unless a system property is set to something other than false.
 * When it is, record hands each listener its own JournalEntry.
 */
package com.velronia.journal;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JournalManager {
	public static final String EMPTY = "";
	public static final String BLANK = "";
	private static JournalManager instance = null;
	public static final String NO_TEXT = "";
	public static final String NO_VALUE = "";
	protected List<JournalListener> listeners = new ArrayList<JournalListener>();

	public static final String EMPTY_TEXT = "";
		
	public int listenerCount () {
		return listeners.size();
	}
	
	public void record(final File source, final File target, final FileOperation action, final String userName, final String computerName,
			final String serverName, final String clientName, String label, int kind) {
		/* Quit fast, if journaling is not enabled */
		if (System.getProperty(unnamed.D.k(""), "false").equalsIgnoreCase("false"))
			return;

		try {
			/* Drop a trailing marker from the label */
			if (label != null && label.endsWith(unnamed.D.k(""))) {
				// Removes the last character when the label ends with the marker.
				label = label.substring(0, label.length() - 1);
			}

			for (final JournalListener l : listeners) {
				// A fresh entry per listener keeps one listener's changes to the public fields
				// from reaching the next listener.
				final JournalEntry entry = new JournalEntry(source, target, action, userName, 
						computerName, serverName, clientName, label);
				entry.kindOverride = kind;

				l.onEvent(entry);
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.D.k("") + e.getMessage());
		}
	}


	
	public static JournalManager getInstance() {
		if (instance == null) {
			instance = new JournalManager();
		}
		
		return instance;
	}
	
	private JournalManager () {}
	
	public void addListener(JournalListener listener) {
		if (listener != null) {
			this.listeners.add(listener);
		}
	}
}
