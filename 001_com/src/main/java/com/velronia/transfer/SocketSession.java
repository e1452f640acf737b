package com.velronia.transfer;

import com.velronia.x.cache.SocketHandlerFactory;
import com.velronia.socket.SocketServer;

public class SocketSession extends SocketServer {

	public SocketSession(SocketHandlerFactory h) {
		super(h);
	}

    @Override
    public String getDescription() {
        return unnamed.D.k("");
    }

}
