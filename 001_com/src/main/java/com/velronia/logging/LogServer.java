/*
 * Runs a standalone log server. main takes a port and a second argument, sets up basic console
 * logging, then accepts socket connections in an endless loop. Each connection gets its own thread
 * running a SocketEventReader, which replays received events into the default logger repository.
 */
package com.velronia.logging;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.LogManager;

import unnamed.StringDecoder;

/**
 * Listens on a port and hands each connection to a SocketEventReader.
 */
public class LogServer {
	static Category logger = Category.getInstance(LogServer.class.getName());

	static int port;

	static void exitWithError(final String error) {
		System.err.println(error);
		System.err.println(StringDecoder.decode("") + LogServer.class.getName() + StringDecoder.decode(""));

		System.exit(1);
	}

	static void configure(final String portName, final String sessionId) {
		try {
			// A port that is not a number ends the process with exit code 1. The second argument
			// is passed in but not used.
			port = Integer.parseInt(portName);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			exitWithError(StringDecoder.decode("") + portName + StringDecoder.decode(""));
		}

		BasicConfigurator.configure();
	}

	public static void main(String[] args) {
		// Any argument count other than two exits before a socket is opened.
		if (args.length == 2) {
			configure(args[0], args[1]);
		} else {
			exitWithError(StringDecoder.decode(""));
		}
		ServerSocket serverSocket;
		try {
			logger.info(StringDecoder.decode("") + port);
			serverSocket = new ServerSocket(port);
			while (true) {
				logger.info(StringDecoder.decode(""));
				Socket socket = serverSocket.accept();
				logger.info(StringDecoder.decode("") + socket.getInetAddress());
				logger.info(StringDecoder.decode(""));
				// Reader threads are not tracked. If opening or accepting fails, the loop ends and
				// main returns after printing the trace.
				new Thread(new SocketEventReader(socket, LogManager.getLoggerRepository())).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
