/*
 * Blocks on accept forever and starts one new thread for each client; the try closes the server
 * socket only when accept throws. A port argument that is not a number fails at startup with
 * NumberFormatException, and up to 50 pending connections wait while the loop is busy.
 */
package net.galvivio.icap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Starts the ICAP server: listens on a port (first argument, 1344 by default) of the address named
 * by the second argument (the loopback address by default) and hands each connection to an
 * {@link IcapHandler} on its own thread.
 */
public class Launcher {

	public static void main(String[] argumentList) throws IOException {
		int port = argumentList.length > 0 ? Integer.parseInt(argumentList[0]) : 1344;
		InetAddress address = argumentList.length > 1 ? InetAddress.getByName(argumentList[1])
				: InetAddress.getLoopbackAddress();
		try (ServerSocket serverSocket = new ServerSocket(port, 50, address)) {
			Logger.getGlobal().info("ICAP server listening on " + serverSocket.getLocalSocketAddress());
			while (true) {
				Socket clientSocket = serverSocket.accept();
				new Thread(new IcapHandler(clientSocket)).start();
			}
		}
	}
}
