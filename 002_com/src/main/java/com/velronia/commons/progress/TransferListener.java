package com.velronia.commons.progress;

/**
 * Told how many bytes of a transfer are done.
 */
public interface TransferListener {

	void onTransfer(long completed, long total);
}
