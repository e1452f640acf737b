/*
 * Receives a log line, a context string and a numeric level; ForwardingAppender passes the logger
 * name and the log4j level integer.
 */
package com.velronia.logging;

public interface LogEntrySink {
	public void accept(String dataSource, String context, int level);
}
