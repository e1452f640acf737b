package org.moxieapps.gwt.uploader.client.events;

/**
 * Stand-in layer (see org.moxieapps.gwt.uploader.client.Uploader).
 */
public interface FileQueueErrorHandler {
	boolean onFileQueueError(FileQueueErrorEvent event);
}
