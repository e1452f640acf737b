/*
 * Callback that receives the current offset and the total length of a transfer.
 */
package com.velronia.commons.progress;

public interface TransferListener {

	public void onTransfer(long offset, long total);

}
