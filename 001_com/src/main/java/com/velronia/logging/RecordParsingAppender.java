/*
 * Reads each event's rendered message as a comma-separated record, builds a LogEvent from selected
 * fields and passes it to a RecordSink. parseRecord splits the text and append forwards the
 * result. The sink comes from the constructor and is used for every event.
 */
package com.velronia.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class RecordParsingAppender extends AppenderSkeleton {

	RecordSink sink;

	private LogEvent parseRecord(String line) {
		// Pick "n" fields from the comma separated record
		final String COMMA = ",";
		final int MAX_FIELDS = 10;
		String[] tokens = new String[MAX_FIELDS];
		int currentTokenCounter = 0;
		StringBuffer buff = new StringBuffer(512);

		for (int i = 0; i < line.length(); i++) {
			// Only the first ten commas split fields. Later commas stay in the trailing text,
			// which is whatever follows the last comma that split a field.
			if ((line.charAt(i) == COMMA.charAt(0)) && (currentTokenCounter < MAX_FIELDS)) {
				tokens[currentTokenCounter++] = buff.toString().trim();
				buff.setLength(0);
			} else {
				buff.append(line.charAt(i));
			}
		}

		// For example, h,1,2,x,log,3,4,y,cat,z,rest gives LogEvent(3, 4), host h, start 1, end 2,
		// logger log, category and source cat, and text rest. Fields 1, 2, 5 and 6 must be numeric
		// or parsing throws.
		LogEvent r = new LogEvent(Integer.parseInt(tokens[5]), Long.parseLong(tokens[6]));
		r.setCategory(tokens[8]);
		// The same trailing text is passed to both begin and finish.
		r.begin(buff.toString().trim());
		r.setSource(tokens[8]);
		r.finish(buff.toString().trim());
		r.setHostAddress(tokens[0]);
		r.setLoggerName(tokens[4]);
		r.setStartMillis(Long.parseLong(tokens[1]));
		r.setEndMillis(Long.parseLong(tokens[2]));

		return r;
	}

	@Override
	public void close() {
	}

	@Override
	protected void append(LoggingEvent event) {
		// Parse the comma separated data into a record
		String message = event.getRenderedMessage();
		LogEvent record = parseRecord(message);

		// Post the record back to sink
		sink.accept(record);
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	public RecordParsingAppender(RecordSink ee) {
		sink = ee;
	}

}
