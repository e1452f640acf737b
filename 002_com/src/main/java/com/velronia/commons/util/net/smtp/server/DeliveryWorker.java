/*
 * Runs a plain or SSL SMTP listener. start binds a server socket on the port, optionally on one IP
 * address, then spawns a thread that loops in acceptLoop, wrapping each accepted connection in an
 * SmtpSession with the shared MailHandler. The secure flag picks the socket factory and is read
 * only when start binds, while tlsEnabled is copied into every new session. stop sets the stopped
 * flag before closing the socket, so the accept failure caused by the close ends the loop instead
 * of being retried.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.s.ConsoleMailHandler;
import com.velronia.commons.util.net.smtp.s.MailHandler;
import com.velronia.commons.util.net.smtp.s.SmtpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import unnamed.StringDecoder;

public class DeliveryWorker {

	private boolean tlsEnabled = true;
	private boolean secure;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_STOPPED = 2;
	/**
	 * Zero until the accept loop first runs, then STATE_RUNNING while it loops and STATE_STOPPED
	 * once it has left the loop.
	 */
	private int state;
	private boolean stopped;
	private Thread acceptThread;
	private int port;
	private String bindHost;
	/**
	 * Null until bindSocket succeeds; stop treats null as nothing to stop.
	 */
	private ServerSocket serverSocket = null;

	public int getPort() {
		return this.port;
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}
	public void setTlsEnabled(boolean b) {
		tlsEnabled = b;
	}

	
	private void acceptLoop(final MailHandler handler) {

		stopped = false;

		Socket clientSocket = null;
		SmtpSession session;
		String localHost;

		try {
			localHost = System.getProperty(StringDecoder.decode(""), InetAddress.getLocalHost().getHostName());
			if (localHost.indexOf(StringDecoder.decode("")) == -1) localHost = new StringBuilder().append(localHost).append(StringDecoder.decode("")).toString();

		} catch (UnknownHostException ex) {
			localHost = StringDecoder.decode("");
		}
		this.state = DeliveryWorker.STATE_RUNNING;
		while (true && !stopped) {

			if (Thread.interrupted()) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				break;
			}

			try {
				// Blocks until a client connects; closing the socket from stop is what makes this
				// throw.
				clientSocket = serverSocket.accept();
			} catch (IOException e) {
				// An accept failure while not stopped is logged and the loop keeps listening, so
				// one bad connection does not end the server.
				if (!stopped) {
					LoggingFW.log(20000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
					continue;
				} else {
					break;
				}
			}

			session = new SmtpSession(clientSocket, handler);
			session.setTlsAvailable(tlsEnabled);
			
			session.start4();
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));

		this.state = DeliveryWorker.STATE_STOPPED;

	}


	private boolean bindSocket(MailHandler handler, boolean secure) {
		try {
			InetAddress binding = null;

			// A bindHost for which FileUtil2.isIpAddress is false is ignored, as is a failed
			// lookup, leaving binding null so the socket listens on all local addresses.
			if (bindHost != null && bindHost.trim().length() > 0 && FileUtil2.isIpAddress(bindHost)) {
				try {
					binding = InetAddress.getByName(bindHost);
				} catch (UnknownHostException e) {
					LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
			}

			if(secure) {
				ServerSocketFactory factory = SSLServerSocketFactory.getDefault();  
				// Asks for a queue of up to 10000 pending, not yet accepted connections.
				serverSocket = factory.createServerSocket(this.port, 10000, binding);
			} else {
				ServerSocketFactory factory = ServerSocketFactory.getDefault();  
				serverSocket = factory.createServerSocket(this.port, 10000, binding);
			}
			
			LoggingFW.log(20000, this, new StringBuilder().append(StringDecoder.decode("")).append(this.port).append(secure ? StringDecoder.decode("") : "").toString());
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(this.port).toString());
			// A bind failure, such as a port already in use, is passed to the handler when there
			// is one; the caller sees only false.
			if (handler != null) {
				handler.reportError(new StringBuilder().append(StringDecoder.decode("")).append(this.port).append(StringDecoder.decode("")).append(FileUtil2.SEPARATOR).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
			return false;
		}
	}

	public boolean isSecure() {
		return secure;
	}
	
	public int getState() {
		return this.state;
	}

	public boolean start(int port, String bindHost, final MailHandler handler) {

		this.port = port;
		this.bindHost = bindHost;

		// No thread is started when binding fails, so a false return leaves nothing running.
		if (!bindSocket(handler, secure)) {
			return false;
		}

		Runnable runner = new Runnable() {
			@Override
			public void run() {
				acceptLoop(handler);
			}
		};
		acceptThread = new Thread(runner);
		acceptThread.start();

		return true;
	}

	public boolean start(int port, MailHandler handler) {
		return start(port, null, handler);
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	public DeliveryWorker(boolean secure) {
		super();
		this.secure = secure;
	}
	
	public DeliveryWorker() {
		this(false);
	}

	public static void main(String[] args) {

		DeliveryWorker server = new DeliveryWorker();
		server.start(25, new ConsoleMailHandler());

		// Keep running
		FileUtil2.promptLine(StringDecoder.decode(""), "");
		// stop ends the accept loop; System.exit then ends the process even if other threads are
		// still running.
		server.stop();

		System.exit(0);
	}

	public boolean stop() {
		try {
			if (serverSocket == null) return true;
			stopped = true;
			serverSocket.close();
			// Interrupting afterwards lets the loop see Thread.interrupted if it was not blocked
			// in accept at that moment.
			if (acceptThread != null) acceptThread.interrupt();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}

		return true;
	}
}
