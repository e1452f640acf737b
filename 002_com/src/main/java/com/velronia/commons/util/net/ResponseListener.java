package com.velronia.commons.util.net;

/**
 * Receives the lines of a mail server's conversation during an address check
 */
public interface ResponseListener {

	void onLine(String line);

	void onError(String error);
}
