package org.moxieapps.gwt.uploader.client.events;

import org.moxieapps.gwt.uploader.client.File;

/**
 * Stand-in layer (see org.moxieapps.gwt.uploader.client.Uploader): wraps the served fork's event.
 */
public class UploadCompleteEvent {

	private final org.wisepersist.gwt.uploader.client.events.UploadCompleteEvent event;

	public UploadCompleteEvent(org.wisepersist.gwt.uploader.client.events.UploadCompleteEvent event) {
		this.event = event;
	}

	public File getFile() {
		return event.getFile().cast();
	}
}
