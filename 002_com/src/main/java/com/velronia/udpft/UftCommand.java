/*
 * SocketServer subclass built from a HandlerFactory; its only own behaviour is the label returned
 * by getLabel.
 */
package com.velronia.udpft;

import com.velronia.commons.server.HandlerFactory;
import com.velronia.commons.socket.SocketServer;

public class UftCommand extends SocketServer {

    @Override
    public String getLabel() {
        return unnamed.StringDecoder.decode("");
    }

    public UftCommand(HandlerFactory hf) {
        super(hf);
    }

}
