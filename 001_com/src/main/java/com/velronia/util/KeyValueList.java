/*
 * Keeps name/value pairs in a list, so insertion order and duplicate names are both kept. Lookup
 * by key scans from the front and returns the first match.
 */
package com.velronia.util;

import java.util.ArrayList;

/**
 * Like a map, but preserves insertion order
 */
public class KeyValueList {

	ArrayList<NameValuePair> entries;
	
	public int count() {
		return entries.size();
	}
	
	/**
	 * Returns the value object at the given index, or null if 
	 * index is not valid
	 */
	public Object getValue(int index) {
		try {
			// An index out of range yields null instead of an exception, so a missing entry and a
			// stored null look the same.
			return entries.get(index).getValue();
		}
		catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	public String getKey (int index) {
		try {
			return entries.get(index).getName();
		}
		catch (IndexOutOfBoundsException e) {
			return "";
		}
	}
	
	public KeyValueList () {
		entries = new ArrayList<NameValuePair>();
	}

	public Object getValueByKey (String name) {
		for (int i=0;i < entries.size();i++) {
			if (entries.get(i).getName().equals(name)) {
				return entries.get(i).getValue();
			}
		}
		return null;
	}
	
	public void setValue(int index, Object value) {
		NameValuePair pair;
		// ArrayList.get throws IndexOutOfBoundsException for a bad index, so this setter throws
		// where getValue returns null.
		if ((pair = entries.get(index)) != null) {
			pair.setValue(value);
		}
	}
	
	public KeyValueList (int capacity) {
		entries = new ArrayList<NameValuePair>(capacity);
	}
	
	public void put (String name, Object value) {
		NameValuePair nvp = new NameValuePair(name, value);
		entries.add(nvp);
	}
}
