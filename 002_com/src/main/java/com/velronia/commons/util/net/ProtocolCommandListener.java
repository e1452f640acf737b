package com.velronia.commons.util.net;

import java.util.EventListener;

/**
 * Listen to Protocol commands
 */
public interface ProtocolCommandListener extends EventListener {

	/**
	 * Called when a command is sent
	 * @param event
	 */
	public void commandSent (ProtocolCommandEvent event);
	
	/**
	 * Called when a reply is received
	 * @param event
	 */
	public void replyReceived (ProtocolCommandEvent event);
}
