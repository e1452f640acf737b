/*
 * Gives a server a new FileTransferHandler for each accepted socket, so every connection has its
 * own task.
 */
package com.velronia.udpft;

import com.velronia.commons.server.ConnectionTask;
import com.velronia.commons.server.HandlerFactory;

import java.net.Socket;

public class SocketHandlerFactory implements HandlerFactory {
@Override
public ConnectionTask createHandler(Socket socket) {
		
		return new  FileTransferHandler(socket);
	}
}
