package com.velronia.logging;

import java.net.InetAddress;

import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Post using socket and make received object appear that it was posted to the
 * name specified at the time of instantiation
 */
public class SocketEventAppender extends SocketAppender {

	public SocketEventAppender(String remoteHost, int port) {
		super(remoteHost, port);
	}

	public SocketEventAppender(InetAddress address, int port) {
		super(address, port);
	}

	public SocketEventAppender() {
		super();
	}

	@Override
	public void append(LoggingEvent event) {
		ForwardingLogger logger = new ForwardingLogger();

		event = new LoggingEvent(event.fqnOfCategoryClass, logger, event.getLevel(), event.getMessage(), null);
		super.append(event);
	}
}
