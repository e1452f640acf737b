/*
 * Callbacks for the start of an upload or download and for aborting a transfer.
 */
package com.velronia.wefmanager.client;

public interface TransferListener {

	public abstract void beginUpload(boolean flag);

	public abstract void beginDownload(String path, boolean flag);

	public abstract void abortTransfer();

}
