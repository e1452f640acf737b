package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the object that the DNS cache manages
 */
public class HostEntry {
	
	private String address, name, canonicalName;
	private List<String> records;
	
	public void setAddress ( String address) {
		this.address = address;
	}
	public String getAddress () {
		return address;
	}
	public List<String> getRecords () {
		if ( records.size() == 0 ) {
			return null;
		}
		return records;
	}
	public void addRecord ( String record) {
		records.add ( record);
	}
	@Override
	public String toString ( ) {
		return name;
	}
	public String getName() {
		return name;
	}
		
	public HostEntry (String name) {
		this.name = name;
		this.canonicalName = null;
		records = new ArrayList<>(10);
	}
	
	/**
	 * Sets the canonical name this host is an alias of
	 */
	public void setCanonicalName ( String canonicalName) {
		this.canonicalName = canonicalName;
	}
	
	/**
	 *  
	 * @return the canonical name or null (if there isnt one).
	 */
	public String getCanonicalName() {
		return canonicalName;
	}

}
