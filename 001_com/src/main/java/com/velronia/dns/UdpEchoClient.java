package com.velronia.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * This class implements a UDP echo client. It inherits from UdpSender and
 * builds on that foundation.
 * 
 * 
 */
public final class UdpEchoClient extends UdpSender {

    public static final int ECHO_PORT = 7;

    private DatagramPacket receivePacket;

    /**
     * Creates the client with an empty packet for receiving.
     * 
     * 
     */
    public UdpEchoClient(){
        
        receivePacket = new DatagramPacket(new byte[0], 0);
    }

    /**
     * Sends a datagram packet with the given data to the echo port.
     * 
     * 
     * @param data
     *            The array of bytes containing the data of the packet. All of
     *            the data are used up by this command.
     * @param destination
     *            The InetAddress of the UDP host to receive the packet. This
     *            should be the address by which the server is known on the
     *            local DNS.
     */
    @Override
    public void sendPacket(byte[] data, InetAddress destination)
            throws IOException {
        this.sendPacket(data, data.length, destination, ECHO_PORT);
    }

    /**
     * Sends a datagram packet with the given data to the echo port.
     * 
     * 
     * @param data
     *            The array of bytes containing the data of the packet.
     * @param length
     *            The length to use for the data of the packet. This must be
     *            less than or equal to the length of data.
     * @param destination
     *            The InetAddress of the UDP host to receive the packet. This
     *            should be the address by which the server is known on the
     *            local DNS.
     */
    @Override
    public void sendPacket(byte[] data, int length, InetAddress destination)
            throws IOException {
        this.sendPacket(data, length, destination, ECHO_PORT);
    }

    /**
     * Receive a datagram packet from the remote host. This method will block
     * until the packet is actually received or until the socket receive
     * timeout.
     * 
     * 
     * @param data
     *            The buffer for receiving the incoming datagram.
     * @param length
     *            The length of the buffer to use for data receiving. This
     *            should be less than or equal to the actual length of data.
     * 
     * @return The length of the received data
     */
    public int receive(byte[] data, int length) throws IOException {

        // Initialize the packet
        receivePacket.setData(data);
        receivePacket.setLength(length);

        // Receive the packet
        socket.receive(receivePacket);

        // Return the size of the received data
        return receivePacket.getLength();

    }

    /**
     * Receive a datagram packet from the remote host. This method will block
     * until the packet is actually received or until the socket receive
     * timeout.
     * 
     * 
     * @param data
     *            The buffer for receiving the incoming datagram. The length of
     *            the buffer will be used to determine the maximum length to
     *            receive.
     * 
     * @return The length of the received data
     */
    public int receive(byte[] data) throws IOException {
        return this.receive(data, data.length);
    }
}
