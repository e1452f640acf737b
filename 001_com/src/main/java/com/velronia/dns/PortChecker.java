package com.velronia.dns;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * A class that provides capability to determine if a given port is free to use or not.
 */
public class PortChecker {
	
	
	/**
	 * Determines if the given port is available for a UDP connection to connect to.
	 * 
	 * @param iPort    The port to check.
	 * @return         True if the port is free to use, false otherwise.
	 */
	public boolean isUdpPortFree(int iPort) {
		try(DatagramSocket s = new DatagramSocket(iPort)){}
		catch (IOException e) { return false; }
		return true;
	}
	
	/**
	 * Determines if the given port is available for a TCP connection to connect to.
	 * 
	 * @param iPort    The port to check.
	 * @return         True if the port is free to use, false otherwise.
	 */
	public boolean isTcpPortFree(int iPort) {
		boolean portTaken = false;
		try (ServerSocket s = new ServerSocket();) {
			s.setReuseAddress(false);
			s.bind(new InetSocketAddress(InetAddress.getByName("localhost"), iPort), 1);
		}
		catch (Exception e) {
			portTaken = true;
		}
		return !portTaken;
	}
	
}
