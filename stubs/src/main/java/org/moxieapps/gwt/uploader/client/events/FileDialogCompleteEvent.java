package org.moxieapps.gwt.uploader.client.events;

/**
 * Stand-in layer (see org.moxieapps.gwt.uploader.client.Uploader): wraps the served fork's event.
 */
public class FileDialogCompleteEvent {

	private final org.wisepersist.gwt.uploader.client.events.FileDialogCompleteEvent event;

	public FileDialogCompleteEvent(org.wisepersist.gwt.uploader.client.events.FileDialogCompleteEvent event) {
		this.event = event;
	}

	public int getTotalFilesInQueue() {
		return event.getTotalFilesInQueue();
	}
}
