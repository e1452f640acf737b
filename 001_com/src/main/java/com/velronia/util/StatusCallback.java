/*
 * Receives success and failure reports for an action on a source and path, and exposes a status
 * and a code.
 */
package com.velronia.util;

public interface StatusCallback {
	public void onResult(String action, String source, String path, int code, byte data);
	public void onFailure(String action, String source, String path, int code, byte data);
	public int getStatus();
	public int getCode();
}
