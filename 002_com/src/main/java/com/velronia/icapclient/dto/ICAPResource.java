/*
 * Immutable holder of a resource name, its body stream and its declared length. The stream is only
 * stored, never read or closed here, and the length is taken as given rather than checked against
 * the stream.
 */
package com.velronia.icapclient.dto;

import java.io.InputStream;

/**
 * A named stream of known length that is sent to the ICAP server
 */
public class ICAPResource {

	private final String resourceName;
	private final InputStream resourceBody;
	private final long resourceLength;

	public ICAPResource(final String resourceName, final InputStream resourceBody, final long resourceLength) {
		this.resourceName = resourceName;
		this.resourceBody = resourceBody;
		this.resourceLength = resourceLength;
	}

	public String getResourceName() {
		return resourceName;
	}

	public InputStream getResourceBody() {
		return resourceBody;
	}

	public long getResourceLength() {
		return resourceLength;
	}
}
