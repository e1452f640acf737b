/*
 * Listener told, through a StatusEvent, when a connection is made and when it ends.
 */
package com.velronia.dns;

import java.util.EventListener;

public interface StatusListener extends EventListener {

	public void onConnected(StatusEvent evt);
	public void onDisconnected(StatusEvent evt);
	
}
