package com.velronia.commons.tfa;

public interface RecordFilter {
	/*
	 * If the users do not login, then the stale records need some regular cleanup.
	 * The filter returns true if the key needs to stay, otherwise returns false.
	 */
	public boolean accept(String key);
}
