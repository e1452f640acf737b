package com.velronia.commons.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Base of the TCP protocol clients: connection handling is Apache Commons Net's. Once connected, the
 * socket, its streams, the peer's address and the time of connecting are kept for the subclasses. A
 * subclass that puts TLS over the connection keeps the first socket in {@link #plainSocket}, sets
 * {@link #socket} and calls {@link #connectAction()} again to take the new socket's streams.
 */
public abstract class SocketClient extends org.apache.commons.net.SocketClient {

	protected Socket socket;
	protected Socket plainSocket;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected InetAddress remoteAddress;
	protected long connectTime;

	@Override
	protected void _connectAction_() throws IOException {
		super._connectAction_();
		socket = _socket_;
		connectAction();
	}

	/**
	 * Called once connected; subclasses that override it call it first
	 */
	protected void connectAction() throws IOException {
		_socket_ = socket;
		_input_ = inputStream = socket.getInputStream();
		_output_ = outputStream = socket.getOutputStream();
		remoteAddress = socket.getInetAddress();
		connectTime = System.currentTimeMillis();
	}
}
