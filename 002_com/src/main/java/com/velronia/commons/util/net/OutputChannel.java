package com.velronia.commons.util.net;

import java.io.OutputStream;

public class OutputChannel extends SocketClient
{

    public static final int DISCARD_PORT = 9;



    /***
     * The default DISCARD constructor.  Sets the default port to
     * <code> DISCARD_PORT </code>.
     ***/
    public OutputChannel()
    {
        setDefaultPort(DISCARD_PORT);
    }

    /***
     * Returns an OutputStream through which output data may be written
     * to the remote service.
     * <p>
     * @returns An OutputStream through which output data may be written
     * to the remote service.
     ***/
    public OutputStream getOutputStream()
    {
        return outputStream;
    }

}
