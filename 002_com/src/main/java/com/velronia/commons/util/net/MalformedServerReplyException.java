package com.velronia.commons.util.net;

import java.io.IOException;

/**
 * This exception extends {@link IOException}. It is thrown when an
 * invalid reply is received from the server.
 */
@SuppressWarnings("serial")
public class MalformedServerReplyException extends IOException {
	
	public MalformedServerReplyException(String message) {
		super(message);
	}


	public MalformedServerReplyException() {

		super();

	}

	
}
