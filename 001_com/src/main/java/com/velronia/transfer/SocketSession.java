/*
 * SocketServer subclass that only supplies its label and hands the handler factory to the parent.
 */
package com.velronia.transfer;

import com.velronia.commons.server.HandlerFactory;
import com.velronia.commons.socket.SocketServer;

public class SocketSession extends SocketServer {

	public SocketSession(HandlerFactory h) {
		super(h);
	}

    @Override
    protected String getLabel() {
        return unnamed.D.k("");
    }

}
