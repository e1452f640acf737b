/*
 * Supplies blank DataRecord instances whose id and weight start at -1.
 */
package com.velronia.commons.store2;

public class DefaultRecordFactory implements RecordFactory {

	public DefaultRecordFactory() {
		
	}
	
	@Override
	public RecordFile newRecord() {
		return new DataRecord();
	}

}
