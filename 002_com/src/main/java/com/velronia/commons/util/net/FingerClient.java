package com.velronia.commons.util.net;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FingerClient extends SocketClient {
	private static final String EMPTY = "";
	private transient StringBuffer commandBuffer = new StringBuffer(64);

	/**
	*The default FINGER listener port.
	*/
	public static final int DEFAULT_PORT = 79;
	private transient char[] readBuffer = new char[1024];

	/**
	 * Sends sCommand to the remote FINGER server.
	 * @param verboseFingerResponse:
	 *              true: the server should print verbose output.
	 *              false: the server should print non verbose output.
	 * @param pFingerId userid to finger.
	 * @return An InputStream from which the server response can be read.
	 *
	 */
	public InputStream sendCommand(boolean verboseFingerResponse, String pFingerId) throws IOException {
		commandBuffer.setLength(0);
		if (verboseFingerResponse == true)
			commandBuffer.append("");
		commandBuffer.append(pFingerId);
		commandBuffer.append("\r\n");
		final String sCommand = commandBuffer.toString();

		DataOutputStream output = new DataOutputStream(new BufferedOutputStream(outputStream, 1024));
		output.writeBytes(sCommand);
		output.flush();

		return inputStream;
	}
	
	/**
	 * Sends the empty command to the remote FINGER server.
	 * @param pVerbose:
	 *             true: the server should print verbose output.
	 *             false: the server should print non verbose output.
	 * @return An InputStream from which the server response can be read.
	 */
	public InputStream sendEmptyCommand(boolean pVerbose) throws IOException {
		return sendCommand(pVerbose, EMPTY);
	}
	
	/**
	 * Reads the response from the server as a String.
	 * @param verboseFingerResponse
	 *           true: the server should print verbose output.
	 *           false: the server should print non verbose output.
	 * @param sCommand Command to send to server
	 * @return String containing server response
	 */
	public String readResponse(boolean verboseFingerResponse, String sCommand) throws IOException {
		StringBuffer buffer = new StringBuffer(readBuffer.length);
		BufferedReader input = new BufferedReader(new InputStreamReader(sendCommand(verboseFingerResponse, sCommand)));
		int bytesRead;
		while ((bytesRead = input.read(readBuffer, 0, readBuffer.length)) > 0) {
			buffer.append(readBuffer, 0, bytesRead);
		}
		input.close();
		return buffer.toString();
	}
	
	/** 
	 *The default constructor.  Initializes port to DEFAULT_PORT.
	 */
	public FingerClient() {
		setDefaultPort(DEFAULT_PORT);
	}
	
	public String readDefaultResponse(boolean pVerbose) throws IOException {
		return readResponse(pVerbose, EMPTY);
	}
}
