package com.velronia.commons.util.net.smtp.server;

/**
 * Receives the log lines of the SMTP listeners (DeliveryWorker) that deliver mail to it.
 */
public interface TransferAgent {

	void logInfo(String message);

	void logDebug(String message);
}
