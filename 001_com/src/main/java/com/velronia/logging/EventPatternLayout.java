/*
 * Extends the pattern layout so each formatted line is followed by either the event's performance
 * record or the event's own text, then a line separator read from a system property.
 */
package com.velronia.logging;

import com.velronia.commons.util.logging.PerformanceInfo;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

public class EventPatternLayout extends PatternLayout {

	private static final String separator = System.getProperty(StringDecoder.decode(""));

	public EventPatternLayout() {
		super(StringDecoder.decode(""));
	}

	@Override
	public String format(LoggingEvent event) {
		String s = super.format(event);
		// Performance messages are rendered through their own toLogLine output instead of the
		// event text.
		if (event.getMessage() instanceof PerformanceInfo) {
			PerformanceInfo record = (PerformanceInfo) event.getMessage();
			return s + StringDecoder.decode("") + record.toLogLine() + separator;
		}
		return s + event.toString() + separator;
	}
}
