package com.velronia.sradef.backup;

/**
 * A validation that either succeeds or fails.
 */
public interface Checker {
	/**
	 * @return true if validation succeeded and false otherwise
	 */
	public abstract boolean validate();
}
