/*
 * Sends one request over a new TCP connection and reads the reply, either as raw bytes into a
 * caller buffer or as a CRLF-terminated text command whose whole response comes back as a string.
 * Each call opens and closes its own socket. The only state shared between calls is the timeout.
 */
package com.velronia.commons.util;

import unnamed.StringDecoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketClient {

	/**
	 * Milliseconds. Used as the read timeout in both send methods, and as the connect timeout in
	 * sendAndReceive; 15000 is 15 seconds.
	 */
	private int timeout = 15000;

	/**
	 * Sets a new timeout
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Writes all of b, then lets FileUtil2.readBytes fill data from the reply; the result is the
	 * count that call reports.
	 */
	public int sendAndReceive(InetAddress ip, int port, byte b[], byte data[]) throws UnknownHostException, IOException{
		Socket socket = new Socket();
		// Set before connect, so the first read of the reply is bounded too.
		socket.setSoTimeout(timeout);
		socket.connect(new InetSocketAddress(ip, port), timeout);		
		
		OutputStream outputStream = socket.getOutputStream();
		outputStream.write(b);
		outputStream.flush();
		int numBytesReceived = FileUtil2.readBytes(socket.getInputStream(), data);
		socket.close();
		return numBytesReceived;
	}

	/**
	 * Manual check: sends one command to loopback port 51110 and prints the reply, or prints the
	 * stack trace on error.
	 */
	public static void main(String args[]){
		SocketClient sc = new SocketClient();
		String resp;
		try {
			resp = sc.sendCommand(InetAddress.getLoopbackAddress(), 51110, StringDecoder.decode(""));		
			System.out.println(resp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * The Socket constructor connects with no explicit connect timeout, so here only reads are
	 * bounded by timeout.
	 */
	public String sendCommand(InetAddress inetAddress, int port, final String command) throws UnknownHostException, IOException{				
		Socket socket = new Socket(inetAddress, port);
		socket.setSoTimeout(timeout);
		OutputStream outputStream = socket.getOutputStream();
		// Commands are terminated by CRLF
		outputStream.write((command + "\r\n").getBytes());
		outputStream.flush();
		String resp = FileUtil2.readStreamFully(socket.getInputStream());			
		socket.close();
		return resp;
	}

}
