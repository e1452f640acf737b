package com.velronia.socket;

import com.velronia.x.cache.Stoppable;
import com.velronia.common.exceptions.ProcessingException;
import com.velronia.util.ByteConversions;
import com.velronia.logging.Logger2;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Serves a single client socket: reads a 4 byte protocol version header, writes out the current time stamp
 * and then closes the connection.
 */
public class SocketHandler implements Stoppable {
	public final static int PROTOCOL_ERROR = 1001;
	protected  int  maxVersion = 1; // Max message supported by the server
	protected  InetAddress remoteAddress; // IP address of the client
	protected  boolean     closed;
	protected  Socket socket;
	protected  int messageLength; // Actual message length/client version
	
	
	protected void serve() {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			remoteAddress = ((InetSocketAddress)this.socket.getRemoteSocketAddress()).getAddress();
			
			socket.setSoTimeout(2000);
			bis = new BufferedInputStream(socket.getInputStream());
			bos = new BufferedOutputStream(socket.getOutputStream(), 255);
		} catch (IOException e) {
			Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
			closeStreams(null, null);
			return;
		}
		
		try {
        	readHeader(bis); // Reads 4 bytes. If read deos not return 4, then throw Exception
        	
        	writeTimestamp(bis, bos);
        	
        	bos.flush();
        	closeStreams(bis, bos);
        	
		} catch (SocketTimeoutException e) {
			Logger2.log(20000, this, StringDecoder.decode("") + remoteAddress.getHostAddress());
		} catch (IOException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		} catch (ProcessingException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		} finally {
			closeStreams(bis, bos);
		}
	}

	/**
	 * Reads exactly 4 bytes of the message header (the protocol version) and verifies that the version
	 * is between 1 and maxVersion.
	 * @param inputReader the stream from which the header is read
	 * @throws IOException if reading from the socket fails
	 * @throws ProcessingException if fewer than 4 bytes were read or the version is not supported
	 */
	protected void readHeader(BufferedInputStream inputReader) throws IOException, ProcessingException {
		byte[] buffer = new byte[4];
		int readCnt;
		if ((readCnt=inputReader.read(buffer, 0, buffer.length)) != 4) {
			throw new ProcessingException(StringDecoder.decode("") + readCnt, PROTOCOL_ERROR);
		}
		messageLength = ByteConversions.bytesToInt(buffer);
		if (messageLength > 0 && messageLength <= maxVersion)
			return;
		
		throw new ProcessingException(StringDecoder.decode("") + messageLength, PROTOCOL_ERROR);
		
	}
	
	
	@Override
	public void stop() {
		Runnable run = new Runnable() {
			public void run() {
				serve();
			}
		};
		
		Thread t = new Thread(run);
		t.start();
        
	}
	

	/**
	 * Write the current time as the timestamp.
	 * @param bis the stream from which message will be read
	 * @param bos the stream to which timestamp must be written out
	 * @throws IOException first error seen while trying to read or write to socket
	 */
	protected void writeTimestamp(BufferedInputStream bis, BufferedOutputStream bos) throws IOException {
    	bos.write(("" + System.currentTimeMillis()).getBytes());
	}
	
	
	
	public SocketHandler(Socket socket) {
		this.socket = socket;
		closed = false;
	}
	
	
	/**
	 * Closes the streams and the socket, stopping at the first exception, which is ignored.
	 * @param bis the input stream, may be null
	 * @param bos the output stream, may be null
	 */
	protected void closeStreams(BufferedInputStream bis, OutputStream bos) {
		try {
			closed = true;
			if (bis != null) bis.close();
			if (bos != null) bos.close();
			if (socket != null) socket.close();
		} catch (Exception e) {
		} finally {
			socket = null;
		}
	}
}
