/*
 * Builds the ConnectionTask that will serve a given Socket.
 */
package com.velronia.commons.server;

import java.net.Socket;

public interface HandlerFactory {
	
	public ConnectionTask createHandler(Socket s);
	
}
