/*
 * Keeps a copy of a log event together with the table row it was shown in, so that a later event
 * with the same id can update that row.
 */
package com.velronia.logviewer;

import com.velronia.logging.LogEvent;

public class CachedEntry extends LogEvent {

	/**
	 * Stays -1 until setRowIndex stores the row that the table returned when the entry was added.
	 */
	protected int rowIndex = -1;
	
	public CachedEntry(int id, long startMillis) {
		super(id, startMillis);
	}

	/**
	 * Copies each field from the given event; the level and id go through the superclass
	 * constructor and the rest are assigned directly.
	 */
	public CachedEntry(LogEvent _event) {
		super(_event.getLevel(), _event.getId());
		this.category = _event.getCategory();
		this.message = _event.getMessage();
		this.startMillis = _event.getStartMillis();
		this.source = _event.getSource();
		this.threadName = _event.getThreadName();
		this.endMillis = _event.getEndMillis();
		this.loggerName = _event.getLoggerName();
	}

	public void setRowIndex(int _rowIndex){
		rowIndex = _rowIndex;
	}
	
	public int getRowIndex(){
		return rowIndex;
	}
}
