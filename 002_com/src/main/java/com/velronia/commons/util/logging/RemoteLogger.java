/*
 * Logger subclass whose only addition is a no-argument constructor giving it a fixed name;
 * LoggingFW reads that name to pick its performance logger.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.Logger;

import unnamed.StringDecoder;

/**
 * Logger that re-posted events are attributed to. Used in forwarding in
 * conjunction with CustomSocketAppender
 * 
 * @see CustomSocketAppender
 */
public class RemoteLogger extends Logger {

	public RemoteLogger() {
		super(StringDecoder.decode(""));
	}

}
