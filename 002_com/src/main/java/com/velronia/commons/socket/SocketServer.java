/*
 * Listens on a TCP port and hands each accepted socket to a handler from the HandlerFactory. One
 * background thread runs acceptLoop, and the start methods differ only in how they bind and how
 * they report bind failures. stop sets the stopped flag, closes the server socket and interrupts
 * the accept thread, so a blocked accept fails and the loop exits.
 */
package com.velronia.commons.socket;

import com.velronia.commons.server.ConnectionTask;
import com.velronia.commons.server.HandlerFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.StringDecoder;

public class SocketServer {
	final public int DEFAULT_PORT = 32786;
	protected ServerSocket serverSocket = null;
	protected Thread serverThread;
	protected boolean stopped = false;
	protected HandlerFactory handlerFactory;

	protected String getLabel() {
		return StringDecoder.decode("");
	}

	public SocketServer(HandlerFactory handlerFactory2) {
		handlerFactory = handlerFactory2;
	}

	/**
	 * On BindException the JVM exits. Any other bind failure is only logged, and the accept thread
	 * still starts with serverSocket null, so acceptLoop logs and returns.
	 */
	public void startOnPort(int port) {
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			if (e instanceof BindException) {
				LoggingFW.log(50000, this, StringDecoder.decode(""));
				System.exit(0);
				return;
			}
		}
		startAcceptThread();
	}

	public void stop() {
		// Set before closing, so the IOException that the close causes in accept ends the loop
		// instead of being retried.
		stopped = true;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + getLabel() + StringDecoder.decode(""));
			}
		}
		if (serverThread != null) {
			serverThread.interrupt();
		}
	}

	/**
	 * The bind failure is passed to the caller, and no thread starts.
	 */
	public void startOnPortOrThrow(int port) throws IOException {
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			throw e;
		}
		startAcceptThread();
	}

	private void acceptLoop() {
		if (serverSocket == null) {
			// Serious error: this method was invoked when serverSocket is null at some illegal state.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		LoggingFW.log(20000, this, "" + getLabel() + StringDecoder.decode(""));
		while (!stopped) {
			Socket sok = null;
			// Thread.interrupted also clears the interrupt flag.
			if (Thread.interrupted()) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				break;
			}
			try {
				sok = serverSocket.accept();
				// Each accepted socket gets a five-minute idle read timeout before the handler
				// sees it.
				sok.setSoTimeout(5 * 60 * 1000 /* timeout after five minutes of no activity */);
			} catch (IOException e) {
				// The same IOException means shutdown when stopped is set, and a failed accept to
				// skip otherwise.
				if (!stopped) {
					LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
					continue;
				} else {
					break;
				}
			} catch (Exception e) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + getLabel() + StringDecoder.decode("") + e.getMessage());
				continue;
			}

			ConnectionTask sh = handlerFactory.createHandler(sok);
			// start2 is expected to return quickly so the loop can accept the next connection.
			sh.start2();
		}
		LoggingFW.log(20000, this, "" + getLabel() + StringDecoder.decode(""));
	}

	public void startOnAddress(int port, InetAddress ipAddr) throws IOException {
		try {
			// 50 is the backlog of pending connections, and the socket binds only to ipAddr.
			serverSocket = new ServerSocket(port, 50, ipAddr);
		} catch (IOException e) {
			throw e;
		}
		startAcceptThread();
	}

	private void startAcceptThread() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		};
		// Each start call replaces serverThread, so stop interrupts only the latest thread.
		serverThread = new Thread(runnable);
		serverThread.start();
	}

}
