/*
 * Creates blank RecordFile instances; DefaultRecordFactory makes DataRecord ones.
 */
package com.velronia.commons.store2;

public interface RecordFactory {

	public RecordFile newRecord();
}
