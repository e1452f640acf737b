/*
 * Feeds transfer progress from the inherited TransferStatistics into an optional DownloadListener
 * and takes its running state from an optional UploadControl.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.net.DownloadListener;
import com.velronia.udpft.TransferStatistics;
import com.velronia.wefmanager.upload.UploadControl;

/**
 * Transfer statistics that report progress to a {@link DownloadListener}
 * and consult an {@link UploadControl} for the upload's aborted state.
 */
public class DownloadTask extends TransferStatistics   {

	protected UploadControl uploadState;
	protected DownloadListener listener;
	protected TransferStats stats;
	protected boolean cancelled;
	
	public DownloadTask(boolean isClient, DownloadListener listener, UploadControl uploadState, TransferStats stats) {
		super(isClient);
		this.cancelled = false;
		this.listener = listener;
		this.uploadState = uploadState;
		this.stats = stats;
	}
		
	/**
	 * With no UploadControl this returns false; otherwise it returns the control's isUploadAborted
	 * result.
	 */
	@Override
	public boolean isRunning() {
		if (uploadState == null) {
			return false;
		} else {
			return uploadState.isUploadAborted();
		}
	}

	@Override
	public void setDeadline(long a) {
		super.setDeadline(a);
	}

	/**
	 * After the inherited update, the listener, if any, gets the inherited limit and offset plus
	 * the new value narrowed to int.
	 */
	@Override
	public void setOffset(long a) {
		super.setOffset(a);
		if (listener != null) {
			listener.downloadStatusUpdate(limit, offset, (int) a);
		}
	}
}
