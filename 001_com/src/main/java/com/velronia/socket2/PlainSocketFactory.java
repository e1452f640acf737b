/*
 * Opens unencrypted java.net.Socket connections through one shared instance. Every instance
 * compares equal, so profiles built on this factory can match in ConnectionProfile.equals.
 */
package com.velronia.socket2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Creates plain (unencrypted) sockets.
 */
public class PlainSocketFactory implements SocketFactory2
{
	/** The singleton instance of this class. */
	private static final PlainSocketFactory INSTANCE= new PlainSocketFactory();

	/**
	 * Binds the local end to localAddress and localPort before connecting; per java.net.Socket, a
	 * localPort of 0 lets the system choose one.
	 */
	public Socket createSocket2(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException
	{	
		return new Socket( host, port, localAddress, localPort );
	}

	public int hashCode()
	{
		return PlainSocketFactory.class.hashCode();
	}

	/**
	 * Equality depends only on the exact runtime class, matching hashCode, so subclasses never
	 * equal this factory.
	 */
	public boolean equals(Object obj)
	{
		if( obj==null || !obj.getClass().equals(PlainSocketFactory.class))
			return false ;
		return true ;
	}

	static PlainSocketFactory getInstance()
	{
		return INSTANCE;
	}

	public Socket createSocket3(String host, int port) throws IOException, UnknownHostException
	{
		return new Socket( host, port );
	}
}
