package com.velronia.dns;

import java.io.InputStream;

/**
 * Implements a TCP client socket for simple character based services such as
 * QOTD and CHARGEN.
 */
public final class TcpClientSocket extends SocketClient {
    
    public static final int QOTD_PORT = 17;
    
    public static final int CHARGEN_PORT = 19;
    public static final int CHARGEN_ALT_PORT = 19;

    public static final int SYSTAT_PORT = 11;
    public static final int NETSTAT_PORT = 15;
    
    /**
     * Every class requires a constructor. We use this one to initialize the
     * default port to Port 19, the character generator port.
     * 
     * 
     */
    public TcpClientSocket() {
        setDefaultPort(CHARGEN_ALT_PORT);
    }

    /**
     * Returns the input stream of the connection.
     * 
     */
    public InputStream getInputStream(){
        return input;
    }

}
