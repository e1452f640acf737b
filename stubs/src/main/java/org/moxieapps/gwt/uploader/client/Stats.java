package org.moxieapps.gwt.uploader.client;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Stand-in layer (see {@link Uploader}): the queue counters, read through the served fork's Stats.
 */
public final class Stats extends JavaScriptObject {

	protected Stats() {
	}

	public int getFilesQueued() {
		return this.<org.wisepersist.gwt.uploader.client.Stats>cast().getFilesQueued();
	}

	public int getUploadsInProgress() {
		return this.<org.wisepersist.gwt.uploader.client.Stats>cast().getUploadsInProgress();
	}
}
