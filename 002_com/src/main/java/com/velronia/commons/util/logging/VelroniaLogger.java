/*
 * One-method sink that accepts a line of text to be logged.
 */
package com.velronia.commons.util.logging;

public interface VelroniaLogger {
	public void log(String s);
}
