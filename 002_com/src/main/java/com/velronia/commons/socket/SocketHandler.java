/*
 * Serves one accepted connection on its own thread. It sets a two-second read timeout and reads a
 * four-byte length header. The header must be between 1 and maxLength, and then the current time
 * in milliseconds is written back as text. All exits from serve log the outcome and close the
 * streams and socket, which leaves socket null and closed true.
 */
package com.velronia.commons.socket;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.server.ConnectionTask;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import unnamed.StringDecoder;

public class SocketHandler implements ConnectionTask {
	/**
	 * Attached to every header-validation VelroniaException.
	 */
	public static final int ERROR_CODE = 1001;
	/**
	 * With this default, only a header value of exactly 1 passes validation.
	 */
	protected int maxLength = 1;
	protected Socket socket;
	protected InetAddress remoteAddress;
	protected boolean closed;
	protected int messageLength;

	protected void readHeaderLength(BufferedInputStream in) throws IOException, VelroniaException {
		byte[] buf = new byte[4];
		// The whole header must arrive in this single read, or it is rejected.
		int len = in.read(buf, 0, 4);
		if (len != 4) {
			throw new VelroniaException(StringDecoder.decode("") + len, ERROR_CODE);
		}
		messageLength = ByteConverter.bytesToInt(buf);
		// Example: with maxLength 1, a header of 0 or 2 throws, and 1 is accepted.
		if (messageLength <= 0 || messageLength > maxLength) {
			throw new VelroniaException(StringDecoder.decode("") + messageLength, ERROR_CODE);
		}
	}

	public SocketHandler(Socket sok) {
		socket = sok;
		closed = false;
	}

	protected void serve() {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			InetSocketAddress addr = (InetSocketAddress) socket.getRemoteSocketAddress();
			remoteAddress = addr.getAddress();
			// This replaces the five-minute timeout that SocketServer sets on accepted sockets.
			final int SAFETY_TIMEOUT = 2 * 1000;
			socket.setSoTimeout(SAFETY_TIMEOUT /* timeout after two seconds of no activity */);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream(), 0xFF);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
			// Streams were not opened yet, so only the socket is closed.
			closeStreams(null, null);
			return;
		}
		try {

			readHeaderLength(in);
			// The reply does not depend on the message body, which is not read.
			writeTimestamp(in, out);
			// Flushing before close sends the buffered reply bytes.
			out.flush();
			closeStreams(in, out);
		} catch (SocketTimeoutException ex) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + remoteAddress.getHostAddress());
			return;
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return;
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return;
		} finally {
			// Runs on every path after setup, including after the close at 280; closeStreams copes
			// with a repeat because it nulls socket and catches exceptions.
			closeStreams(in, out);
		}
	}

	/**
	 * socket ends up null on every path, even if a close throws.
	 */
	protected void closeStreams(BufferedInputStream in, OutputStream out) {
		try {
			closed = true;
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception ex) {
			socket = null;
		} finally {
			socket = null;
		}

	}

	protected void writeTimestamp(BufferedInputStream in, BufferedOutputStream out) throws IOException {
		// Replies with the current time in milliseconds
		out.write(("" + System.currentTimeMillis()).getBytes());

	}

	@Override
	public void start2() {
		// serve blocks on I/O, so it runs off the caller's thread and start2 returns at once.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				serve();
			}
		};
		new Thread(r).start();
	}

}
