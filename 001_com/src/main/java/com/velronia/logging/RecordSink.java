package com.velronia.logging;

/**
 * Any object who implements this Sink will have the ability to accept Log
 * Records.
 */
public interface RecordSink {

	/**
	 * accept a single Log Record
	 * 
	 * @param record
	 */
	public void accept(LogEvent record);
}
