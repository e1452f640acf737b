/*
 * Listens on a TCP port and prints each line that clients send to standard output. Clients are
 * served one at a time, because the next accept happens only after the current client closes its
 * side. An IOException ends the loop, is logged, and stops the server.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import strings.StringDecoder;

/**
 * Simple class that prints any message it receives on a given port.
 *
 */
public class EchoServer {

	public static void main(String[] args) {
		EchoServer me = new EchoServer();
		int port = 0;
		if (args.length < 1) {
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			// With no argument the server binds port 80, which on many systems needs elevated
			// rights. A non-numeric argument makes parseInt throw NumberFormatException.
			port = 80;
		} else {
			port = Integer.parseInt(args[0]);
		}
		me.startServer(port);
	}

	private void startServer(int port) {
		try {
			ServerSocket serverSocket = new ServerSocket(port);
			while(true) {
				Socket socket = serverSocket.accept();
				InputStream is = socket.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while((line=br.readLine())!=null) {
					System.out.println(line);
				}
				is.close();
			}
		} catch (IOException e) {
			Logger2.log(40000, this, e.getMessage(), e);
		}
	}

}
