package com.velronia.commons.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Base of the TCP protocol clients: connection handling is Apache Commons Net's; the streams, the
 * peer's address and the time of connecting are kept for the subclasses once connected.
 */
public abstract class SocketClient extends org.apache.commons.net.SocketClient {

	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected InetAddress remoteAddress;
	protected long connectTime;

	@Override
	protected void _connectAction_() throws IOException {
		super._connectAction_();
		connectAction();
	}

	/**
	 * Called once connected; subclasses that override it call it first
	 */
	protected void connectAction() throws IOException {
		inputStream = _input_;
		outputStream = _output_;
		remoteAddress = getRemoteAddress();
		connectTime = System.currentTimeMillis();
	}
}
