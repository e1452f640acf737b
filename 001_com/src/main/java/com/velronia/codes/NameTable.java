/*
 * A process-wide table, reached through getInstance, that maps each attribute name to one shared
 * Entry and counts how often it was registered.
 */
package com.velronia.codes;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one entry for each attribute name in use, with the number of attributes that carry it.
 */
public class NameTable {

	/** One attribute name and how many attributes were registered under it. */
	public static class Entry {
		public final String name;
		public int count;

		Entry(String name) {
			this.name = name;
		}
	}

	private static final NameTable instance = new NameTable();

	private final Map<String, Entry> entries = new HashMap<String, Entry>();

	public static NameTable getInstance() {
		return instance;
	}

	/** The entry of the attribute's name, made on its first use. */
	public synchronized Entry register(AttrEntry attr) {
		// Registering the same AttrEntry twice counts it twice, and entries are never removed;
		// register is synchronized, so concurrent callers share one Entry per name.
		Entry e = entries.get(attr.name);
		if (e == null) {
			e = new Entry(attr.name);
			entries.put(attr.name, e);
		}
		e.count++;
		return e;
	}
}
