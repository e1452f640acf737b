/*
 * Declares factory methods that hand out client Sockets and ServerSockets, so callers get sockets
 * through an implementation of this interface instead of constructing them directly. The overloads
 * differ in how the remote end is named, as a String or an InetAddress, and in whether extra
 * local, timeout or server-address arguments are passed.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Creates client and server sockets.
 */

public interface SocketFactory
{

    public abstract Socket createSocket(String s, int i, InetAddress inetaddress, int j)
        throws UnknownHostException, IOException;

    /**
     * This is the only overload that takes a timeout. Its unit and what it limits are left to the
     * implementing class.
     */
    public abstract Socket createSocket(String host, int port, int timeout)
        throws UnknownHostException, IOException;

    public abstract Socket createSocket(InetAddress inetaddress, int i)
        throws IOException;

    public abstract Socket createSocket(String s, int i)
        throws UnknownHostException, IOException;

    public abstract ServerSocket createServerSocket(int i, int j)
        throws IOException;

    public abstract ServerSocket createServerSocket(int i, int j, InetAddress host)
        throws IOException;

    public abstract Socket createSocket(InetAddress inetaddress, int i, InetAddress inetaddress1, int j)
        throws IOException;

    public abstract ServerSocket createServerSocket(int i)
        throws IOException;
}
