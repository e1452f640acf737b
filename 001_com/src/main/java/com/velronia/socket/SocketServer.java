package com.velronia.socket;

import com.velronia.x.cache.SocketHandlerFactory;
import com.velronia.x.cache.Stoppable;
import com.velronia.logging.Logger2;

import unnamed.StringDecoder;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Instances of this class continuously accept connections from a socket, and spawn instances of Stoppable interface to process the request.
 * It continues spawning new requests until it is stopped or the <code>interrupt</code> method of the Thread is called.
 */
public class SocketServer {

	public final int port = 32786;

	protected Thread acceptThread;

	protected boolean stopped;

	protected SocketHandlerFactory handlerFactory;

	protected ServerSocket serverSocket = null;

	public SocketServer(SocketHandlerFactory handlerFactory) {
		stopped = false;
		this.handlerFactory = handlerFactory;
	}

	/**
	 * @return A descriptor to be used for logging purposes.
	 */
	protected String getDescription() {
		return StringDecoder.decode("");
	}

	/**
	 * Spawn a thread to accept connections from the socket.
	 */
	private void startThread() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		};
		acceptThread = new Thread(runnable);
		acceptThread.start();
	}

	/**
	 * Start listening on the port specified, and throw the exception so the program can try loading the next preferred port.
	 * 
	 * @param port
	 * @throws IOException
	 */
	public void listen(int port) throws IOException {

		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			throw e;
		}

		startThread();
	}

	/**
	 * Start listening on the port specified. Exits the process if the port is already in use.
	 * 
	 * @param port
	 */
	public void listenOrExit(int port) {

		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
			if (e instanceof BindException) {
				Logger2.log(50000, this,
						StringDecoder.decode(""));
				System.exit(0);
				return;
			}
		}
		startThread();
	}

	/**
	 * Listen on the port specified and the address specified.
	 * 
	 * @param port
	 * @param address
	 * @throws IOException
	 */
	public void listenOn(int port, InetAddress address) throws IOException {

		try {
			serverSocket = new ServerSocket(port, 50, address);
		} catch (IOException e) {
			throw e;
		}

		startThread();
	}

	/**
	 * Continuously monitor the port for connections. 
	 */
	private void acceptLoop() {

		if (serverSocket == null) {
			Logger2.log(40000, this,
					StringDecoder.decode(""));
			return;
		}
		Logger2.log(20000, this, new StringBuilder(String.valueOf(getDescription())).append(StringDecoder.decode("")).toString());

		while (true) {

			if (stopped) {
				break;
			}
			if (Thread.interrupted()) {
				Logger2.log(20000, this,
						StringDecoder.decode(""));
				break;
			}

			Socket socket = null;
			try {
				socket = serverSocket.accept();
				socket.setSoTimeout(300000); // 5 minutes
			} catch (IOException e) {
				if (!stopped) {
					Logger2.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				} else {
					break; // Shutdown requested
				}
				continue;
			} catch (Exception e) {
				Logger2.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getDescription()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				continue;
			}

			// Process the request

			Stoppable sessionHandler = handlerFactory.createHandler(socket);

			sessionHandler.stop();
		}

		Logger2.log(20000, this, new StringBuilder(String.valueOf(getDescription())).append(StringDecoder.decode("")).toString());

	}

	/**
	 * Stop the socket server thread. 
	 */
	public void stop() {

		stopped = true;

		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Logger2.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getDescription()).append(StringDecoder.decode("")).toString());
			}
		}

		if (acceptThread != null) {
			acceptThread.interrupt();
		}
	}
}
