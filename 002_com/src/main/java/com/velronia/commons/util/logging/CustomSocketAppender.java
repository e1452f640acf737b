package com.velronia.commons.util.logging;

import java.net.InetAddress;

import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

public class CustomSocketAppender  extends SocketAppender {

	public CustomSocketAppender() {
	}

	public CustomSocketAppender(String string, int i) {
		super(string, i);
	}

	public CustomSocketAppender(InetAddress inetAddress, int i) {
		super(inetAddress, i);
	}

	/**
	 * Intercepts log events and wraps each of them in a new log event that uses
	 * a RemoteLogger as its logger.
	 */
	public void append(LoggingEvent loggingEvent) {
		RemoteLogger remoteLogger	= new RemoteLogger();
		LoggingEvent le	= new LoggingEvent(loggingEvent.fqnOfCategoryClass, remoteLogger, loggingEvent.getLevel(), loggingEvent.getMessage(), null);
		super.append( le );
	}

}
