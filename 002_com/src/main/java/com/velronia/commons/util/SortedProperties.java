/*
 * Returns Properties keys in natural String order, from a freshly sorted copy on each call.
 */
package com.velronia.commons.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Exposes enumeration of keys in a sorted order
 */
public class SortedProperties extends Properties {

	@Override
	public Enumeration keys() {
		Enumeration keysEnum = super.keys();
		Vector keyList = new Vector();
		while(keysEnum.hasMoreElements()){
          // A non-String key throws ClassCastException here.
          keyList.add((String) keysEnum.nextElement());
		}
		Collections.sort(keyList);
		return keyList.elements();
	}
}
