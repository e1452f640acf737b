package org.moxieapps.gwt.uploader.client;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Stand-in layer (see {@link Uploader}): a file of the upload queue, read through the served fork's File.
 */
public final class File extends JavaScriptObject {

	protected File() {
	}

	public String getName() {
		return this.<org.wisepersist.gwt.uploader.client.File>cast().getName();
	}
}
