package com.velronia.transfer;

import com.velronia.commons.server.HandlerFactory;
import com.velronia.socket.SocketServer;

public class SocketSession extends SocketServer {

	public SocketSession(HandlerFactory h) {
		super(h);
	}

    @Override
    public String getDescription() {
        return unnamed.D.k("");
    }

}
