package com.velronia.udpft;

import com.velronia.commons.util.FileUtil2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import unnamed.StringDecoder;

/**
 * A class to demonstrate how to stream a file over a socket.
 */
public class SocketStreamer {
	private Socket socket;
	private int bufferSize;
	private InputStream input;
	private BufferedOutputStream output;
	
	/**
	 * Constructs a new object that uses an existing socket to transfer files
	 * 
	 * @param socket
	 */
	public SocketStreamer(Socket socket) {
		this.socket = socket;
		this.input = null;
		this.output = null;
		bufferSize = 0;
	}

	/**
	 * Sends a file over a socket. Closing the socket's output stream afterwards also closes the socket.
	 * 
	 * @param fl the file to transmit over this socket.
	 */
	public void sendFile(File fl) {
		try {
			if (bufferSize == 0) {
				bufferSize = socket.getSendBufferSize();
				System.out.println(StringDecoder.decode("") + bufferSize);
			}

			System.out.println(StringDecoder.decode("")+FileUtil2.formatSize(fl.length()));
			FileInputStream fis = new FileInputStream(fl);
			BufferedInputStream bis = new BufferedInputStream(fis);
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());

			byte[] buf = new byte[bufferSize];

			int bytesReadAndSent = 0, totalBytesSent = 0;
			while ((bytesReadAndSent = bis.read(buf)) > 0) {
				bos.write(buf, 0, bytesReadAndSent);
				totalBytesSent += bytesReadAndSent;
			}
			bos.close();
			fis.close();
			bis.close();
			System.out.println(StringDecoder.decode("")+totalBytesSent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives an arbitrary stream from a socket connection
	 * 
	 * @param outputStream is the wrapped stream to write to. Could be a file
	 *                output stream or a byte array output stream etc.
	 */
	public void receiveStream(OutputStream outputStream) {
		try {
			input = socket.getInputStream();
			bufferSize = socket.getReceiveBufferSize();
			System.out.println(StringDecoder.decode("") + bufferSize);

			output = new BufferedOutputStream(outputStream);

			byte[] buf = new byte[bufferSize];
			int bytesReadAndSent = 0, totalBytesReceived = 0;
			while ((bytesReadAndSent = input.read(buf)) >= 0) {
				output.write(buf, 0, bytesReadAndSent);
				totalBytesReceived += bytesReadAndSent;
			}
			output.close();
			input.close();
			System.out.println(StringDecoder.decode("") + totalBytesReceived + StringDecoder.decode(""));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
