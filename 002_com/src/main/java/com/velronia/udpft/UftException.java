/*
 * Exception type for the transfer code that carries an optional numeric code. Three short
 * constants give the codes 5001 to 5003, named for authorization, communication and excessive
 * packet failure.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;

public class UftException extends VelroniaException {
    private static final long serialVersionUID = 1L;
    public static final short UDP_PACKET_FAILURE_TOO_HIGH = 5003;
    public static final short NOT_AUTHORIZED = 5001;
    public static final short COMMUNICATION_ERROR = 5002;

    public UftException(String message, int code) {
        super(message, code);
    }

    public UftException(String message) {
        super(message);
    }
}
