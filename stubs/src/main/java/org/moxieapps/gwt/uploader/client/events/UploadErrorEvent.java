package org.moxieapps.gwt.uploader.client.events;

import org.moxieapps.gwt.uploader.client.File;

/**
 * Stand-in layer (see org.moxieapps.gwt.uploader.client.Uploader): wraps the served fork's event.
 */
public class UploadErrorEvent {

	private final org.wisepersist.gwt.uploader.client.events.UploadErrorEvent event;

	public UploadErrorEvent(org.wisepersist.gwt.uploader.client.events.UploadErrorEvent event) {
		this.event = event;
	}

	public File getFile() {
		return event.getFile().cast();
	}

	/**
	 * Returns the fork's ErrorCode, whereas moxieapps' event returns its own nested ErrorCode
	 * enum.
	 */
	public org.wisepersist.gwt.uploader.client.events.UploadErrorEvent.ErrorCode getErrorCode() {
		return event.getErrorCode();
	}

	public String getMessage() {
		return event.getMessage();
	}
}
