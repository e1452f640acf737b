package com.velronia.commons.net.httpclient;

/**
 * An HTTP request that a {@link HttpRetryHandler} is asked about.
 */
public interface HttpRequest {
}
