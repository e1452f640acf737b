package com.velronia.commons.util.logging;

/**
 * Any object who implements this viewer will have the ability to accept
 * performance records.
 */
public interface PerformanceViewer {

	/**
	 * accept a single performance record
	 * 
	 * @param record
	 */
	public void addRecord(PerformanceInfo record);
}
