/*
 * Turns each log4j event into one line holding the level, the formatted start time and the
 * message. It hands that line to a LogEntrySink, along with the logger name and the numeric level.
 */
package com.velronia.logging;


import com.velronia.commons.util.FileUtil2;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

/**
 * Forward the logging to a LogEntrySink as a single delimited line.
 */
public class ForwardingAppender extends AppenderSkeleton {

	private LogEntrySink sink;

	@Override
	public boolean requiresLayout() {
		return false;
	}

	@Override
	public void close() {
	}

	public ForwardingAppender(LogEntrySink sink) {
		this.sink = sink;
	}

	@Override
	protected void append(LoggingEvent event) {
		try {
			// Any exception here, such as a null message or a failing sink, is caught and dropped,
			// so a forwarding failure does not reach the logging call.
			sink.accept(event.getLevel().toString() + StringDecoder.decode("") + FileUtil2.formatTime(event.getStartTime())
					+ StringDecoder.decode("") + event.getMessage().toString(), event.getLoggerName(), event.getLevel()
					.toInt());
		} catch (Exception ignore) {
			// Forwarding failures are ignored
		}
	}
}
