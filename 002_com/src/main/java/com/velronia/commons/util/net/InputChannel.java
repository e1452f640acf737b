package com.velronia.commons.util.net;

import java.io.InputStream;

public final class InputChannel extends OutputChannel
{


    public static final int ECHO_PORT = 7;


    /***
     * The default ECHO constructor.  Sets the default port to
     * <code> ECHO_PORT </code>.
     ***/
    public InputChannel()
    {
        setDefaultPort(ECHO_PORT);
    }


    /***
     * Returns an InputStream from which remote data can be read.
     * <p>
     * @returns An InputStream from which remote data can be read.
     ***/
    public InputStream getInputStream()
    {
        return inputStream;
    }

}
