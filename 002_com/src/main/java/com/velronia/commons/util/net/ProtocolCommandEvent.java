package com.velronia.commons.util.net;

/**
 * A command sent to, or a reply read from, a server
 */
public class ProtocolCommandEvent extends org.apache.commons.net.ProtocolCommandEvent {

	private static final long serialVersionUID = 1L;

	public ProtocolCommandEvent(Object source, String command, String message) {
		super(source, command, message);
	}

	public ProtocolCommandEvent(Object source, int replyCode, String message) {
		super(source, replyCode, message);
	}
}
