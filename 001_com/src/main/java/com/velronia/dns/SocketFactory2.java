/*
 * Contract for creating client and server sockets by host name or by address, with variants for a
 * connect timeout, a listen backlog, and a chosen local address and port. Callers can therefore
 * change how sockets are made without changing their own code.
 */
package com.velronia.dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public interface SocketFactory2 {

	Socket createSocketWithTimeout(String remote, int port, int timeout) throws UnknownHostException, IOException;
	ServerSocket createServerSocket(int port) throws IOException;
	ServerSocket createBoundServerSocket(int port, int timeout, InetAddress addr) throws IOException;
	
	Socket createSocketToAddress(InetAddress remote, int port) throws IOException;
	Socket createSocketToHost(String remote, int port) throws UnknownHostException, IOException;
	ServerSocket createServerSocketWithBacklog(int port, int backlog) throws IOException;

	/**
	 * local and localPort choose the local end of the connection that is made to remote.
	 */
	Socket createLocalSocket(String remote, int port, InetAddress local, int localPort) throws UnknownHostException, IOException;
	
	Socket createLocalAddressSocket(InetAddress remote, int port, InetAddress local, int localPort) throws IOException;

}
