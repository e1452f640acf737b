package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.net.smtp.s.MailHandler;
import com.velronia.commons.util.net.smtp.s.SmtpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * An SMTP listener: accepts connections on a port and runs an SmtpSession for each, with the given handler as its
 * policy. A secure worker listens with TLS from the start (SMTPS); the others offer STARTTLS unless it is switched off.
 */
public class DeliveryWorker implements Runnable {

	private final boolean secure;
	private boolean tlsEnabled = true;
	private ServerSocket serverSocket;
	private MailHandler handler;

	public DeliveryWorker() {
		this(false);
	}

	public DeliveryWorker(boolean secure) {
		this.secure = secure;
	}

	public void setTlsEnabled(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}

	/**
	 * Listens on the port, on the given address (all addresses when null).
	 */
	public void start(int port, String address, MailHandler handler) {
		this.handler = handler;
		try {
			InetAddress bind = address == null ? null : InetAddress.getByName(address);
			serverSocket = secure ? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, bind)
					: new ServerSocket(port, 50, bind);
		} catch (IOException e) {
			handler.reportError("SMTP listener on port " + port + " not started: " + e.getMessage());
			return;
		}
		log("SMTP listener on port " + port);
		Thread t = new Thread(this, "smtp-" + port);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		ServerSocket ss = serverSocket;
		while (ss != null && !ss.isClosed()) {
			try {
				Socket socket = ss.accept();
				log("SMTP connection from " + socket.getInetAddress().getHostAddress());
				SmtpSession session = new SmtpSession(socket, handler);
				session.setTlsAvailable(tlsEnabled && !secure);
				session.start4();
			} catch (IOException e) {
				if (!ss.isClosed()) {
					handler.reportError(e.getMessage());
				}
			}
		}
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			handler.reportError(e.getMessage());
		}
		serverSocket = null;
	}

	private void log(String message) {
		if (handler instanceof TransferAgent) {
			((TransferAgent) handler).logInfo(message);
		}
	}
}
