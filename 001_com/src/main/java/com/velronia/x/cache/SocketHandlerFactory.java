package com.velronia.x.cache;

import java.net.Socket;

public interface SocketHandlerFactory {
	
	public Stoppable createHandler(Socket s);
	
}
