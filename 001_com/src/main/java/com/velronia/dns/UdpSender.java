package com.velronia.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * This class implements the User Datagram (UDP) socket protocol. It inherits
 * from DatagramConnection and builds on that foundation.
 * 
 * 
 */
public class UdpSender extends com.velronia.commons.util.net.DatagramClient {

    public static final int DISCARD_PORT = 9;

    DatagramPacket packet;

    public UdpSender(){
        packet = new DatagramPacket(new byte[0], 0);
    }
    /**
     * Sends a datagram packet with the given data.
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
     * @param port
     *            The port at which the packet is sent at the destination host.
     *            At most, there can only be 65,536 distinct ports on a single
     *            host, although situations requiring anywhere near that many
     *            ports occur seldomly, if ever.
     */
    public void sendPacket(byte[] data, int length, InetAddress destination,
            int port) throws IOException {

        // Initialize the packet
        packet.setData(data);
        packet.setLength(length);
        packet.setAddress(destination);
        packet.setPort(port);

        socket.send(packet);
    }

    /**
     * Sends a datagram packet with the given data to the discard port.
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
    public void sendPacket(byte[] data, InetAddress destination)
            throws IOException {
        this.sendPacket(data, data.length, destination, DISCARD_PORT);


    }
    /**
     * Sends a datagram packet with the given data to the discard port.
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

    public void sendPacket(byte[] data, int length, InetAddress destination
            ) throws IOException {

        this.sendPacket(data, length, destination, DISCARD_PORT);
    }

}
