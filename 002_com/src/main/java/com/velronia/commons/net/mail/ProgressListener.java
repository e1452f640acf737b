package com.velronia.commons.net.mail;

/**
 * The listener interface for receiving progress events.
 */
public interface ProgressListener {

	/**
	 * This method is called whenever there is a change in progress.
	 * 
	 * @param pct
	 *            the percent completed.
	 */
	public void reportProgress(int pct);

	/**
	 * Report message.
	 * 
	 * @param message
	 *            the message
	 */
	public void reportMessage(String message);

	/**
	 * Reports a count, e.g. the index of the item being processed.
	 * 
	 * @param i
	 *            the count
	 */
	public void reportCount(int i);

}
