package com.velronia.commons.service;

/**
 * A task that registers itself with the TaskRegistry (DnsCache) and reports on its state.
 */
public interface TransferAgent {

	void reset();

	String getReport();

	int size();

	String getName();

	String getCreationTrace();

	boolean clear();

	void init();

	boolean isEnabled();

	void dispose();

	String getSummary();
}
