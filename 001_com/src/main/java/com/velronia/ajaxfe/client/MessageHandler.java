package com.velronia.ajaxfe.client;

/**
 * Callback for showing a titled message, either plain or with a numeric message code.
 */
public interface MessageHandler {

	void handleMessage(String title, String message);

	void handleCodedMessage(String title, int messageCode, String message);

}
