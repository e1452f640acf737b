package org.moxieapps.gwt.uploader.client.events;

import org.moxieapps.gwt.uploader.client.File;

/**
 * Stand-in layer (see org.moxieapps.gwt.uploader.client.Uploader): wraps the served fork's event.
 */
public class UploadStartEvent {

	private final org.wisepersist.gwt.uploader.client.events.UploadStartEvent event;

	public UploadStartEvent(org.wisepersist.gwt.uploader.client.events.UploadStartEvent event) {
		this.event = event;
	}

	public File getFile() {
		return event.getFile().cast();
	}
}
