/*
 * Moves a file over TCP with SocketStreamer: listen accepts connections on a port and reads each
 * stream into an in-memory buffer, while send connects to an address and streams a file.
 */
package com.velronia.udpft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class FileSocketTransfer {

	public void listen(int port) {
		ServerSocket sock = null;
		try {
			sock = new ServerSocket(port);
			System.out.println(unnamed.StringDecoder.decode("")+port+unnamed.StringDecoder.decode(""));

			// accept() blocks until a client connects
			while(true) {
				// Connections are served one at a time; the next accept waits until the current
				// stream is read and closed.
				Socket connection = sock.accept();
				System.out.println(unnamed.StringDecoder.decode("")+connection.getInetAddress());
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				new SocketStreamer(connection).receiveStream(output);
				connection.close();
			}

		} catch (IOException e) {
			// Any IO error ends the accept loop, and finally closes the server socket.
			e.printStackTrace();
		} finally {
			if (sock != null) {
				try {
					sock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	public void send(String address, int port, File fileObj) {
		try {
			Socket socket = new Socket(address, port);
			System.out.println(unnamed.StringDecoder.decode(""));
			new SocketStreamer(socket).sendFile(fileObj);
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
