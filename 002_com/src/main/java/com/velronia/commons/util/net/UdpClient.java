package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public final class UdpClient extends DatagramClient
{
    public static final int NETSTAT_PORT = 15;

	public static final int CHARGEN_PORT = 19;
	public static final int CHARGEN_DEFAULT_PORT = 19;

	public static final int SYSTAT_PORT = 11;

	public static final int QOTD_PORT = 17;


	private byte[] receiveBuffer = new byte[512];

	private DatagramPacket receivePacket, sendPacket;



	/***
	 * Sends an empty datagram to the <code> CHARGEN_PORT </code> of a host.
	 * <p>
	 * @param host The address of the host.
	 * @exception IOException If there is an error in sending the datagram.
	 ***/
	public void sendToChargen(InetAddress host) throws IOException
	{
		sendTo(host, CHARGEN_PORT);
	}





	/***
	 * Blocks until a datagram is received.  Returns as a byte array
     * only that portion of the buffer that contains data.
	 * <p>
	 * @returns A byte array containing only the valid data portion of
	 * the received datagram.
	 * @exception IOException If there is an error in receiving the datagram.
	 ***/
	public byte[] receive() throws IOException
	{
		socket.receive(receivePacket);

        byte[] result = new byte[receivePacket.getLength()];
        System.arraycopy(receiveBuffer, 0 , result, 0, receivePacket.getLength());
        return result;
	}

	/***
	 * Sends an empty datagram to the given port of a host.
	 * <p>
	 * @param address The address of the host.
	 * @param port The port to use.
	 * @exception IOException If there is an error in sending the datagram.
	 ***/
	public void sendTo(InetAddress address, int port) throws IOException
	{
		sendPacket.setAddress(address);
		sendPacket.setPort(port);
		socket.send(sendPacket);
	}



	public UdpClient()
	{
        receivePacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
        sendPacket =  new DatagramPacket(new byte[0], 0); // Address will be set later.
	}


}
