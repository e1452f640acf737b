package com.velronia.socket2;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A socket factory that can also layer a new socket over an existing one.
 */
public interface LayeredSocketFactory extends SocketFactory2
{
	/**
	 * Creates a socket that is connected to the specified host on the specified port.
	 * @param aSocket the socket to which to layer the new socket.
	 * @param aHost the name of the host to which to connect. 
	 * @param aPort the port on which to connect.
	 * @param autoClose specifies whether the layered socket will be closed when 
	 * 		  <code>aSocket</code> is closed.
	 * @return Socket a new socket that is layered over <code>aSocket</code>.
	 * @throws IOException when there is an error connecting.  
	 * @throws UnknownHostException when the host cannot be resolved.
	 */
	Socket createSocket4(Socket aSocket, String aHost, int aPort, boolean autoClose) throws IOException, UnknownHostException;
}
