package com.velronia.transfer;

import com.velronia.common.cache.SocketHandlerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public interface UdpHandler
	{
	public static final String TERMINATE_SIGNAL = "__TerminateServerPlease_";

	/**
	 * Called when a packet is received.
	 * 
	 * @param socket Socket that received the packet
	 * @param packet DatagramPacket to process
	 * @throws IOException
	 */
	public void handlePacket(DatagramSocket socket, DatagramPacket packet) throws IOException;

	public SocketHandlerFactory createHandler();
	}
