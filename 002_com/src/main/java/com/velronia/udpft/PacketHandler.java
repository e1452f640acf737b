/*
 * Callback that handles a received datagram together with its socket and creates a HandlerFactory;
 * DatagramReceiver takes one as its handler.
 */
package com.velronia.udpft;

import com.velronia.commons.server.HandlerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public interface PacketHandler {

	public static final String TERMINATE_MARKER = "__TerminateServerPlease_";
	public void handlePacket(DatagramSocket ds, DatagramPacket dp) throws IOException;
	public HandlerFactory createHandler();
}
