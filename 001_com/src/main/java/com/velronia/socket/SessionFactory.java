package com.velronia.socket;

import com.velronia.x.cache.SocketHandlerFactory;
import com.velronia.x.cache.Stoppable;

import java.net.Socket;

public class SessionFactory implements SocketHandlerFactory {

	@Override
	public Stoppable createHandler(Socket socket) {
		return new CommandSession(socket);
	}
}
