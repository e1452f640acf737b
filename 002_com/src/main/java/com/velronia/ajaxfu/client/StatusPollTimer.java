/*
 * Each run sends one status request, then cancels the timer once the status window stops running.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Timer;

class StatusPollTimer extends Timer {
	final AjaxFileUpload upload;

	StatusPollTimer(AjaxFileUpload upload) {
		this.upload = upload;
	}

	@Override
	public void run() {
		upload.rpcService.getUploadingFileStatus(new StatusPollCallback(this));
		if (!upload.statusWindow.isRunning()) {
			cancel();
		}
	}
}
