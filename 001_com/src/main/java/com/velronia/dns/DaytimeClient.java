package com.velronia.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * This class implements a UDP daytime client. It inherits from
 * DatagramConnection and builds on that foundation.
 * 
 * 
 */
public final class DaytimeClient extends com.velronia.commons.util.net.DatagramClient {
    public static final int DAYTIME_PORT = 13;


    private byte[] requestBuffer = new byte[1];

    private byte[] responseBuffer = new byte[256];

    /**
     * Get the daytime from the host at the default daytime port.
     * 
     * 
     * @param host
     *            The address of the server.
     * 
     * @return The daytime string
     */
    public String getDaytime(InetAddress host) throws IOException {
        return this.getDaytime(host, DAYTIME_PORT);
    }

    /**
     * Get the daytime from the host with the specified service port.
     * 
     * 
     * @param host
     *            The address of the server.
     * @param port
     *            The service port.
     * 
     * @return The daytime string
     */

    public String getDaytime(InetAddress host, int port) throws IOException {
        DatagramPacket dgram;
        DatagramPacket reply;

        dgram = new DatagramPacket(requestBuffer, requestBuffer.length, host,
                port);
        reply = new DatagramPacket(responseBuffer, responseBuffer.length);
        socket.send(dgram);
        socket.receive(reply);
        return new String(reply.getData(), 0, reply.getLength());
    }
}
