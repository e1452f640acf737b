/*
 * Keeps a set of host patterns and decides whether an IPv4 address is allowed. Patterns come in
 * through add, or through loadFrom, which splits a '|'-separated string. serialize writes them
 * back sorted and '|'-joined, so the two formats round-trip. matches lets localhost through first
 * and treats an empty list as matching everything; otherwise any one pattern must match.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.net.Ipv4Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PatternList {
	/**
	 * Duplicates collapse and iteration order is unspecified, hence the sort before output; the
	 * field is protected and may be null, which add, matches, remove and getSortedValues all
	 * handle.
	 */
	protected Set<String> entries;
	
	/**
	 * Joins the sorted entries into a single string, separated by '|'.
	 * @return the joined entries
	 */
	public String serialize() {
		List<String> ips = this.getSortedValues();
		return FileUtil2.join(ips, "|");
	}	
	
	public PatternList () {
		this.entries = new HashSet<String>();
	}
	
	/**
	 * Adds to the current entries rather than replacing them; returns true when the set is
	 * non-empty afterwards, even if every token was already present, and false without change for
	 * null or empty input.
	 */
	public boolean loadFrom(String theString) {
		if(theString == null || theString.isEmpty()) 
			return false;
		
		// Entries are separated by '|'
		List<String> tokens = FileUtil2.split(theString, "|");
		entries.addAll(tokens);
		if(entries.size() > 0) 
			return true;
		
		return false;
	}
	
	public List<String> getSortedValues() {
		// Place the values in a list
		List<String> al = new ArrayList<String>();
		if(entries != null) {
			al.addAll(entries);
			Collections.sort(al);
		}
		return al;
	}	
	
	public boolean add(String theEntry) {
		if(entries == null) {
			entries = new HashSet<String>();
		}
		return entries.add(theEntry);
	}
	
	public boolean matches(String someIP) {
		
		// Always exempt local host.
		if(Exemptions.isLocalHost(someIP)) {
			return true;
		}
		
		// A null or empty set matches every address, so an empty list means no restriction.
		if(entries == null || entries.size() == 0) return true;
		
		for( String entry : entries) {
			if(Ipv4Utils.matchesHostPattern(someIP, entry)) {
				return true;
			}
		}
		
		return false;
	}


	public boolean remove(String theIP) {
		if(entries == null) return false;
		return entries.remove(theIP);
	}

}
