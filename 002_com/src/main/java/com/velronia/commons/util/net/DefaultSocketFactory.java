/*
 * Socket factory that adds one method to Apache Commons Net's default factory: it creates a plain
 * socket and connects it under a time limit.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The plain sockets of {@link SocketClient}: Apache Commons Net's factory, with a connect timeout.
 */
public class DefaultSocketFactory extends org.apache.commons.net.DefaultSocketFactory implements SocketFactory {

	public Socket createSocket(String host, int port, int timeout) throws IOException {
		Socket socket = new Socket();
		// The timeout is in milliseconds, 0 waits without limit, and expiry throws
		// SocketTimeoutException; the socket is returned already connected.
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}
}
