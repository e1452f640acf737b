package com.velronia.sradef.util;

/**
 * Implementers of this interface run at end-of-day
 */
public interface EndOfDayTask {
	
	/**
	 * Runs the end-of-day task
	 */
	void runEndOfDayTask();
	
	/**
	 * Provide an eod task name
	 */
	String getEodTaskName();
	
}
