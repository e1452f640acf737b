package com.velronia.util;

import com.velronia.config.ManagerException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import unnamed.StringDecoder;

public class Connection2
{
	private static final int defaultTimeout       = 1000;   // 1 seconds
	private int timeout;                 // milliseconds
	private static final String empty             = "";
	private String host;
	private static final int bufferSize           = 2048;
	private static final int lengthPrefixSize     = Integer.SIZE / Byte.SIZE;  // 4 bytes

	private int port;

	public boolean send(byte[] request, StringBuffer response) throws VelroniaException{
		return sendLabeled(request,response,null);
	}

	private static byte[] asciiBytes(String val) {
		return val.getBytes(StandardCharsets.US_ASCII);
	}
	/**
	 * @param request
	 * @param response
	 * @param apiOperation
	 * @return 'true' if the request was sent and received successfully
	 */
	public boolean sendLabeled(byte[] request, StringBuffer response, String apiOperation) throws VelroniaException {
		try {
			String debugPrefix = empty;
			if (response != null && response.length() > 0) {
				debugPrefix = response.toString();
				response.setLength(0);
			}

			if (apiOperation != null && !apiOperation.isEmpty()) {
				LoggingFW.log(10000, empty, debugPrefix + StringDecoder.decode("") + request.length + StringDecoder.decode("") + apiOperation);
			} else {
				LoggingFW.log(10000, empty, debugPrefix + StringDecoder.decode("") + request.length);
			}

			byte[] messageBytes = this.exchangeBytes(request);
			String replyString = new String(messageBytes, StandardCharsets.US_ASCII);
			response.append(replyString);

			// Check the success indicator in the response
			if (!replyString.contains(StringDecoder.decode(""))) {
				return false;
			}

			LoggingFW.log(10000, empty, debugPrefix + empty + replyString);
			return true;
		}catch(UnknownHostException ex) {
			throw new VelroniaException(StringDecoder.decode("") + ex.getMessage(), ex);
		}catch(IOException ie) {
			throw new VelroniaException(StringDecoder.decode("") + ie.getMessage(), ie);
		}
	}

	private byte[] checkReply(byte[] buf)
	{
		String replyString = new String(buf,StandardCharsets.US_ASCII);

		// A reply that starts with the failure prefix is rejected
		if(replyString.startsWith(StringDecoder.decode("")))
			throw new ManagerException(StringDecoder.decode("")+replyString);

		return buf;
	}

	public int testConnection(StringBuffer sb) {
		StringBuffer response = new StringBuffer();
		String token = Connection2.buildToken();

		try {
			boolean b = this.send(token.getBytes(), response);
			return b ? 1 : 2;
		} catch (VelroniaException ie) {
			sb.append(ie.getMessage());
			return 0;
		}
	}

	public static String buildToken() {
		String one = StringDecoder.decode("");
		String two = StringDecoder.decode("");
		String three = StringDecoder.decode("");
		String four = StringDecoder.decode("");
		if (System.currentTimeMillis() < 0) {
			one = StringDecoder.decode("");
			two = StringDecoder.decode("");
			three = StringDecoder.decode("");
			four = StringDecoder.decode("");
		}
		StringBuffer sb = new StringBuffer();
		sb.append(four).append(two).append(one).append(three);
		return sb.toString();
	}

	/**
	 * a small protocol for our data transfer
	 * a start marker is sent first, then each chunk of the message
	 *
	 * -> (4 bytes of chunk length) (then chunk bytes)
	 * -> (4 zero bytes to mark the end)
	 * <- (response bytes)
	 *
	 * @param msgStream
	 * @return response data
	 * @throws IOException
	 */
	public byte[] exchange(InputStream msgStream) throws IOException {
		Socket sock = null;
		OutputStream out = null;
		InputStream in = null;

		try {
			sock = new Socket(host, port);
			out = new BufferedOutputStream(sock.getOutputStream());

			final int readTimeout = timeout;
			sock.setSoTimeout(readTimeout);

			byte[] readStart = asciiBytes(StringDecoder.decode(""));
			out.write(readStart);
			out.flush();
			int readSize;
			byte[] data = new byte[bufferSize];

			in = sock.getInputStream();
			while((readSize = msgStream.read(data)) >= 0) {
				byte[] length = ByteBuffer.allocate(lengthPrefixSize).putInt(readSize).array();
				out.write(length);
				out.write(data, 0, readSize);
				if (in.available() > 0) {
					//There was an error:
					byte[] errorResult = checkReply(readAll(in));
					throw new IOException(StringDecoder.decode("") + new String(errorResult, StandardCharsets.US_ASCII));
				}
			}
			byte[] enddata = new byte[lengthPrefixSize]; // all zeros
			out.write(enddata);
			out.flush();

			return checkReply(readAll(in));
		} finally {
			if(out != null)
				out.close();
			if(in != null)
				in.close();
			if(sock != null)
				sock.close();
		}
	}

	public Connection2(String host, int port, int connectionTimeout) {
		if(connectionTimeout < 0)
			throw new IllegalArgumentException(StringDecoder.decode(""));
		this.host = host;
		this.port = port;
		this.timeout = connectionTimeout;
	}

	public Connection2(String host, int port) {
		this(host, port, defaultTimeout);
	}

	/**
	 * a small protocol returns true if the server
	 * replies with the expected bytes to the marker that we send.
	 */
	public boolean ping() throws IOException {

		Socket sock = null;
		OutputStream out = null;
		InputStream in = null;

		try {

			sock = new Socket(host, port);
			out = sock.getOutputStream();

			int pingSize = lengthPrefixSize;
			sock.setSoTimeout(timeout);

			byte[] readStart = asciiBytes(StringDecoder.decode(""));
			out.write(readStart);
			out.flush();
			int readSize = 0;
			byte[] data = new byte[pingSize];

			in = sock.getInputStream();
			int readOffset = 0;
			do {
				readSize = Math.max(data.length-readOffset,0);
				readSize = in.read(data, readOffset, readSize);
				readOffset += readSize;
			}
			while(readSize > 0);

			out.close();
			in.close();
			sock.close();

			byte[] expectedResponse = asciiBytes(StringDecoder.decode(""));

			return Arrays.equals(data, expectedResponse);
		}catch(Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}finally {
			if(out != null)
				out.close();
			if(in != null)
				in.close();
			if(sock != null)
				sock.close();
		}
	}


	/**
	 * Reads the entire content of the InputStream and returns the content as a byte[]
	 * @param it
	 * @returns
	 * @throws IOException
	 */
	static private byte[] readAll(InputStream it) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] temp = new byte[2000];
		int n;
		do{
			n = it.read(temp);
			if (n > 0)
				os.write(temp, 0, n);
		}while(n > 0 && it.available() > 0);
		return os.toByteArray();
	}

	/* ************************************************************************************************************************** *
	 *
	 * Byte oriented methods : Use byte oriented methods when making request to the server.
	 *
	 * ************************************************************************************************************************** */

	/**
	 *
	 * @param request
	 * @return A block of data that was received for the request submitted
	 * @throws ManagerException if the server replied with a failure
	 * @throws IOException if any issues due to network and other infrastructure related issues
	 */
	public byte[] exchangeBytes(byte[] request) throws IOException {
		return exchange(new ByteArrayInputStream(request));
	}

	public static boolean isSuccessReply(byte [] response) {
	    String str = new String(response, StandardCharsets.US_ASCII);
		if(!str.contains("") || str.contains(StringDecoder.decode("")))
			return false;
		else
			return true;
	}
}
