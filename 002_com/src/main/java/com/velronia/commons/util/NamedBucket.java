/*
 * Keeps the most recent text entries in a fixed-size CircularBuffer and exposes them through the
 * TransferAgent interface as a one-line summary and a multi-line report. As its last construction
 * step, each instance records a stack trace of where it was created and registers itself with the
 * TaskRegistry. It stays registered until dispose is called.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.service.TransferAgent;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * A bounded buffer of text entries that registers itself with the TaskRegistry.
 * @see com.velronia.commons.service.TransferAgent
 */
public class NamedBucket implements TransferAgent {

	private static final int DEFAULT_CAPACITY = 200;

	private int capacity = DEFAULT_CAPACITY;
	private CircularBuffer<TextSource> items;
	private String name;
	private String stackTrace;

	public NamedBucket() throws InvalidInputException {
		// The default name is the construction time in milliseconds, so two buckets made in the
		// same millisecond share a name.
		this(String.valueOf(System.currentTimeMillis()), DEFAULT_CAPACITY);
	}

	public NamedBucket(String name, int capacity) throws InvalidInputException {
		items = new CircularBuffer<TextSource>(capacity);
		this.capacity = capacity;
		this.name = name;
		init();
	}

	/**
	 * Linear scan from index 0 that returns the first entry whose name matches, or null when none
	 * does; every stored entry must have a non-null name.
	 */
	public TextSource findByName(String name) {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			TextSource item = items.get(i);
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public String getSummary() {
		return StringDecoder.decode("") + items.size() + StringDecoder.decode("") + name;
	}
 
	@Override
	public String getReport() {
		int count = items.size();
		StringBuffer buff = new StringBuffer(1024 * 4);
		for (int i = 0; i < count; i++) {
			buff.append(items.get(i).toString()).append(FileUtils.NEW_LINE);
		}
		return buff.toString();
	}

	public void add(TextSource str) {
		items.add(str);
	}

	@Override
	public boolean clear() {
		try {
			// Clearing swaps in a new buffer of the same capacity; if that throws, the error is
			// logged, the old entries stay, and true is still returned.
			items = new CircularBuffer<TextSource>(capacity);
		} catch (InvalidInputException ignore) {
			LoggingFW.log(40000, this, ignore.getMessage(), ignore);
		}
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void reset() {
		clear();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public String getCreationTrace() {
		if (stackTrace == null) {
			return "";
		}
		return stackTrace;
	}

	@Override
	public void init() {
		LoggingFW.log(20000, this, StringDecoder.decode("") + getName() + StringDecoder.decode(""));
		stackTrace = FileUtils.stackTraceToString(new Throwable());
		TaskRegistry.getInstance().register(this);
	}

	@Override
	public void dispose() {
		TaskRegistry.getInstance().unregister(this);
	}

}
