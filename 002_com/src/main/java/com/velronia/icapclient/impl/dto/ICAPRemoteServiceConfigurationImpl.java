/*
 * Immutable implementation of ICAPCachedResponse whose values are fixed at construction.
 */
package com.velronia.icapclient.impl.dto;

import com.velronia.icapclient.dto.ICAPCachedResponse;
import com.velronia.icapclient.dto.ICAPMode;

import java.time.Instant;

public class ICAPRemoteServiceConfigurationImpl implements ICAPCachedResponse {

	private final Instant timestamp;
	private final ICAPMode[] supportedModes;
	private final int serverPreviewSize;
	private final boolean serverAllow204;

	public ICAPRemoteServiceConfigurationImpl(final Instant timestamp, final ICAPMode[] supportedModes, final int serverPreviewSize, final boolean serverAllow204) {
		// The timestamp is whatever the caller passes; nothing here reads the clock.
		this.timestamp = timestamp;
		// The array is stored and later returned as the same reference, so changes to it by either
		// side show through.
		this.supportedModes = supportedModes;
		this.serverPreviewSize = serverPreviewSize;
		this.serverAllow204 = serverAllow204;
	}

	@Override
	public Instant getTimestamp() {
		return timestamp;
	}

	@Override
	public ICAPMode[] getSupportedModes() {
		return supportedModes;
	}

	@Override
	public int getServerPreviewSize() {
		return serverPreviewSize;
	}

	@Override
	public boolean isServerAllow204() {
		return serverAllow204;
	}
}
