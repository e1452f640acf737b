/*
 * A serializable record of a label, title, description and timestamp, plus selected, hidden,
 * expanded and read-only flags that all start false. A helper formats the timestamp as a long
 * date.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.i18n.client.DateTimeFormat;

import java.io.Serializable;
import java.util.Date;

public class RecordInfo implements Serializable {

	private String label, description, title;
	/**
	 * 0 means no date, and getFormattedDate treats any value of 0 or below the same way.
	 */
	private long timestamp = 0;
	private boolean selected=false;
	private boolean hidden = false;
	private boolean expanded=false;
	private boolean readOnly = false;
	
	public void setTitle(String t) {
		title = t;
	}

	
	public String getTitle() {
		return title;
	}

	
	public RecordInfo() {
		
	}

	public void setDescription(String d) { description = d; }
	public void setHidden(boolean b) { hidden = b; }
	public void setTimestamp(long ts) { timestamp = ts;}
	
	public void setLabel(String t) {label = t;}
	public void setSelected(boolean bool) {selected = bool; }
	
	public String getFormattedDate() {
		// An unset or non-positive timestamp gives a fixed text instead of a date.
		if (timestamp<=0) return unnamed.D.k("");
		// The value is read as milliseconds since the epoch and printed in the long date pattern
		// of the current locale.
		Date date = new Date(timestamp);
		return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_LONG).format(date);		
	}
	
	public String getDescription() { return description;}	
	public long getTimestamp() {return timestamp;}
	public String getLabel() { return label; }
	public boolean isSelected() { return selected;}
	public boolean isHidden() { return hidden; }
	public void setExpanded(boolean bool) { expanded = bool; }
	public boolean isReadOnly() { return readOnly;}
	public void setReadOnly(boolean ro) { readOnly = ro; }
	
	public boolean isExpanded() { return expanded;}
	
}
