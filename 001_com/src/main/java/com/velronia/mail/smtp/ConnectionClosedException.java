package com.velronia.mail.smtp;

import java.io.IOException;

/**
 * Thrown when the server closes the connection or replies with code 421. 
 **/
public final class ConnectionClosedException extends IOException {

    public ConnectionClosedException() {
        super();
    }

    public ConnectionClosedException( String aMessage ) {
        super( aMessage );
    }
}
