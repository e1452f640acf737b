package com.velronia.dns;

import java.io.OutputStream;

/**
 * Implements the discard socket that discards the data which was send to it.
 * There is nothing fancy about this. It will send anything sent to it into a
 * bit bucket.
 * 
 * 
 */
public class TcpOutputSocket extends SocketClient {
    public static final int DISCARD_PORT = 9;

    /**
     * Returns the output stream of the connection.
     * 
     * 
     */
    public OutputStream getOutputStream(
            ) {
        return output;
    }
    /**
     * Sets the default port to the discard port.
     * 
     * 
     */
    public TcpOutputSocket() {
        
        // Set up the default discard protocol port
        setDefaultPort(DISCARD_PORT);
    }

}
