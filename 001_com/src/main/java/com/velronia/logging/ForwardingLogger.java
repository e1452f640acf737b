package com.velronia.logging;

import org.apache.log4j.Logger;

import unnamed.StringDecoder;

/**
 * Logger that re-posted events are attributed to. Used in forwarding in
 * conjunction with SocketEventAppender
 * 
 * @see SocketEventAppender
 */
public class ForwardingLogger extends Logger {

	public ForwardingLogger() {
		super(StringDecoder.decode(""));
	}

}
