/*
 * Picks a random port between 1024 and 40000 that no local listener answers on, probing each
 * candidate by trying to connect to it on the local host.
 */
package com.velronia.dns;


import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FreePortFinder {

	public int findFreePort(){

		int minPort = 1024;
		int maxPort = 40000;
		
		// Gives up after 200 random picks and returns -1, so callers must check for that value
		// before using the result.
		final int MAX_ATTEMPTS = 200;
		
		int port = FileUtils.randomInt(minPort, maxPort);
		
		int attempts = 0;
		while (attempts < MAX_ATTEMPTS){
			if (!isPortInUse(null, port)){
				return port;
			}
			attempts++;
			port = FileUtils.randomInt(minPort, maxPort);
		}
		return -1;
	}

	private boolean isPortInUse(String host, int port) {
		try{
			Socket s = new Socket();
			InetSocketAddress socketAddress;
			if (host == null || host.trim().length() == 0) {
				socketAddress   = new InetSocketAddress(InetAddress.getLocalHost(), port);
			}
			else {
				socketAddress   = new InetSocketAddress(host, port);
			}
			// A connect that succeeds within 500 ms means something listens on the port; any
			// IOException, such as a refused or timed-out connect, counts as free.
			s.connect(socketAddress, 500);
			s.close();
			return true;
		}
		catch(IOException e){
			return false;
		}
		
	}

}
