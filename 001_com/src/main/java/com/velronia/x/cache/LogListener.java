/*
 * Receives log events carrying a level, a message and a source.
 */
package com.velronia.x.cache;

public interface LogListener {

	public void logEvent(int level, String message, int source);

}
