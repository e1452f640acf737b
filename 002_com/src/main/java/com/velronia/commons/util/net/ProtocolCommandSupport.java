/*
 * Sends command-sent and reply-received events to a list of listeners, and gives every event the
 * source object fixed at construction.
 */
package com.velronia.commons.util.net;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the {@link ProtocolCommandListener}s of a client about each command and reply
 */
public class ProtocolCommandSupport {

	private final Object source;
	/**
	 * A copy-on-write list lets listeners be added or removed during a fire without
	 * ConcurrentModificationException; the change applies from the next fire.
	 */
	private final CopyOnWriteArrayList<ProtocolCommandListener> listeners = new CopyOnWriteArrayList<ProtocolCommandListener>();

	public ProtocolCommandSupport(Object source) {
		this.source = source;
	}

	public void fireCommandSent(String command, String message) {
		// One event object is shared by every listener for this command.
		ProtocolCommandEvent event = new ProtocolCommandEvent(source, command, message);
		// An exception from a listener stops the rest from being called and passes to the caller.
		for (ProtocolCommandListener listener : listeners) {
			listener.commandSent(event);
		}
	}

	public void fireReplyReceived(int replyCode, String message) {
		ProtocolCommandEvent event = new ProtocolCommandEvent(source, replyCode, message);
		for (ProtocolCommandListener listener : listeners) {
			listener.replyReceived(event);
		}
	}

	public void addProtocolCommandListener(ProtocolCommandListener listener) {
		// Duplicates are kept, so a listener added twice is called twice; each remove takes away
		// one occurrence.
		listeners.add(listener);
	}

	public void removeProtocolCommandListener(ProtocolCommandListener listener) {
		listeners.remove(listener);
	}

	public int getListenerCount() {
		return listeners.size();
	}
}
