package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.s.SmtpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * One SMTP listener of the mail server: accepts connections on a port and runs an {@link SmtpSession}
 * for each, which hands the received mails to the transfer agent. A secure worker listens with TLS
 * from the first byte; the others offer STARTTLS unless it is turned off. The listening address is
 * the setting smtp.server.address (all addresses by default).
 */
public class DeliveryWorker implements Runnable {

	private final boolean secure;
	private boolean tlsEnabled = true;
	private ServerSocket serverSocket;
	private TransferAgent agent;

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
	 * @param port port to listen on
	 * @param dir spool folder named by the settings; the sessions spool into the temporary folder
	 * @param agent where the mails go
	 */
	public void start(int port, String dir, TransferAgent agent) {
		this.agent = agent;
		try {
			String address = System.getProperty("smtp.server.address");
			InetAddress bindAddress = address == null ? null : InetAddress.getByName(address);
			serverSocket = secure ? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, bindAddress)
					: new ServerSocket(port, 50, bindAddress);
			Thread thread = new Thread(this, "SMTP " + port);
			thread.setDaemon(true);
			thread.start();
			agent.logInfo("SMTP listener on " + serverSocket.getLocalSocketAddress());
		} catch (IOException e) {
			agent.reportError("SMTP listener on port " + port + ": " + e.getMessage());
		}
	}

	@Override
	public void run() {
		while (serverSocket != null && !serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				SmtpSession session = new SmtpSession(socket, agent);
				session.setTlsAvailable(tlsEnabled && !secure);
				session.start4();
			} catch (IOException e) {
				if (serverSocket != null && !serverSocket.isClosed()) {
					LoggingFW.log(30000, this, e.getMessage());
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
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
}
