package com.velronia.commons.net.httpclient;

/**
 * The connection a request went through, handed to {@link HttpRetryHandler}.
 */
public interface LookupStrings {
}
