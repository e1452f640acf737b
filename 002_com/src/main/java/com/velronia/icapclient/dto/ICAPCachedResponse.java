/*
 * Read-only view of an OPTIONS answer and the Instant used to judge its age.
 */
package com.velronia.icapclient.dto;

import java.time.Instant;

/**
 * What a server said to OPTIONS, kept until it is too old
 */
public interface ICAPCachedResponse {

	Instant getTimestamp();

	ICAPMode[] getSupportedModes();

	int getServerPreviewSize();

	boolean isServerAllow204();
}
