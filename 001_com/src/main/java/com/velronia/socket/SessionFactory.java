/*
 * Supplies the server with handlers, creating one new CommandSession for each accepted socket.
 */
package com.velronia.socket;

import com.velronia.commons.server.HandlerFactory;
import com.velronia.commons.server.ConnectionTask;

import java.net.Socket;

public class SessionFactory implements HandlerFactory {

	@Override
	public ConnectionTask createHandler(Socket socket) {
		return new CommandSession(socket);
	}
}
