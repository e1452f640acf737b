/*
 * Lets an implementation receive log messages at debug and info level.
 */
package com.velronia.commons.util.net.smtp.server;

public interface TransferAgent {
	public void logDebug(String msg);
	public void logInfo(String msg);
}
