package com.velronia.commons.integration.synaman;

import java.io.File;

/**
 * Stand-in for the mail server's integration library: what came back when a message was handed to this
 * program's connector.
 */
public class CommResult {

	public enum CommResultState {
		/** The connector took attachments off the message and sent the changed message back. */
		MODIFIED,
		/** The connector kept the message as it was. */
		NOT_MODIFIED,
		/** The exchange failed; the message says why. */
		ERROR
	}

	private final CommResultState state;
	private final File file;
	private final String message;

	CommResult(CommResultState state, File file, String message) {
		this.state = state;
		this.file = file;
		this.message = message;
	}

	public CommResultState getState() {
		return state;
	}

	/** The changed message; null unless the state is MODIFIED. */
	public File getFile() {
		return file;
	}

	public long getSize() {
		return file == null ? 0 : file.length();
	}

	public String getMessage() {
		return message;
	}
}
