/*
 * Base class for UDP clients that owns one DatagramSocket obtained from a replaceable factory.
 * setFactory and setTimeout take effect only at the next open, openOnPort or openWithAddress call,
 * each of which creates the socket, applies the stored timeout and marks the client connected. The
 * read-timeout and local-address methods, and close, work on the open socket and therefore require
 * an earlier open. close releases the socket and clears the connected flag.
 */
package com.velronia.commons.util.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.commons.net.DatagramSocketFactory;
import org.apache.commons.net.DefaultDatagramSocketFactory;

public abstract class DatagramClient  {

    /**
     * One default factory instance is shared by every client and is restored when null is passed
     * to setFactory.
     */
    private static final DatagramSocketFactory DEFAULT_FACTORY = new DefaultDatagramSocketFactory();

    /**
     * Null until one of the open methods runs, and null again after close.
     */
    protected DatagramSocket socket = null;
    /**
     * Zero, the initial value, means no read timeout: a receive waits without limit.
     */
    protected int timeout = 0;
    /**
     * True after any open and false after close; it reports that a socket is held, not that a peer
     * is connected.
     */
    protected boolean connected = false;
    protected DatagramSocketFactory factory = DEFAULT_FACTORY;
    /**
     * Sets the generator for ports to use in
     * {@link #open open()}.
     *
     * @param factory The new factory, or
     *                <code> null</code> to restore the default behavior of a freshly
     *                constructed DatagramClient.
     * @see DatagramSocketFactory
     */
    public void setFactory(DatagramSocketFactory factory) {
        if (factory == null) {
            this.factory = DEFAULT_FACTORY;
        } else {
            this.factory = factory;
        }
    }

    /***
     * Sets the timeout in milliseconds to use when reading from the
     * data connection.  This timeout will be set immediately after
     * opening the client socket.  Setting
     * the timeout after opening a socket with
     * {@link #open open() }
     * will have no effect.
     * <p>
     * @param timeout  The default timeout in milliseconds to use for the
     *      client socket.
     ***/
    public void setTimeout(int timeout)
    {
        // Only stored here; a socket that is already open keeps its current timeout until
        // setReadTimeout is called.
        this.timeout = timeout;
    }

    /***
     * Returns the timeout in milliseconds that is used when
     * communicating with a server.
     * <p>
     * @returns The timeout in milliseconds that is used
     * communicating with a server.
     ***/
    public int getTimeout()
    {
        return timeout;
    }

    /***
     * Opens a DatagramSocket on the given port and InetAddress,
     * and sets the default timeout.
     *
     * <p>
     * <p>
     * @param port The port, 0-65535, to use on the local machine.
     * If port is 0, the system will assign a free ephemeral port number.
     * @exception SocketException If the DatagramSocket could not be opened.
     ***/
    public void openWithAddress(int port, InetAddress address) throws SocketException
    {
        socket = factory.createDatagramSocket(port, address);
        // The timeout is applied right after creation, before the client is marked connected.
        socket.setSoTimeout(timeout);
        connected = true;
    }

    /**
     * Changes the open socket at once, unlike setTimeout; the socket must already be open.
     */
    public void setReadTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public int getReadTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    /**
     * Like getLocalPort, this needs an open socket.
     */
    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }


    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    /**
     * Requires an open socket; afterwards the client can be opened again with any of the open
     * methods.
     */
    public void close() {
        socket.close();
        this.socket = null;
        this.connected = false;
    }

    /***
     * Opens a DatagramSocket using the factory set by
     * {@link #setFactory setFactory} and sets the default timeout.
     * <p>
     * <p>
     * @exception SocketException If socket properties could not be set.
     ***/
    public void open() throws SocketException
    {
        // The factory picks the local port and address.
        socket = factory.createDatagramSocket();
        socket.setSoTimeout(timeout);
        connected = true;
    }

    public boolean isConnected()
    {
        return connected;
    }

    /***
     * Opens a DatagramSocket on the given port
     * on the local host and sets the default timeout.
     *
     * <p>
     * <p>
     * @param port The port, 0-65535, to use on the local machine.
     * If port is 0, the system will assign a free ephemeral port number.
     * @exception SocketException If the DatagramSocket could not be opened.
     ***/
    public void openOnPort(int port) throws SocketException
    {
        // Port 0 lets the system choose a free port.
        socket = factory.createDatagramSocket(port);
        socket.setSoTimeout(timeout);
        connected = true;
    }
}
