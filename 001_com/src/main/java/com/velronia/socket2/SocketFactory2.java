package com.velronia.socket2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Creates sockets connected to a given host and port.
 */
public interface SocketFactory2
{
	Socket createSocket2(String randomHost, int randomPort, InetAddress m_localAddress, int m_localPort) throws IOException, UnknownHostException;
	Socket createSocket3(String ipAddress, int resolvePort) throws IOException, UnknownHostException;

}
