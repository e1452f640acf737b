package com.velronia.commons.util.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Base of the UDP protocol clients, on Apache Commons Net's: {@link #socket} is the socket once opened.
 */
public abstract class DatagramClient extends org.apache.commons.net.DatagramSocketClient {

	protected DatagramSocket socket;

	@Override
	public void open() throws SocketException {
		super.open();
		socket = _socket_;
	}

	@Override
	public void open(int port) throws SocketException {
		super.open(port);
		socket = _socket_;
	}

	@Override
	public void open(int port, InetAddress localAddress) throws SocketException {
		super.open(port, localAddress);
		socket = _socket_;
	}
}
