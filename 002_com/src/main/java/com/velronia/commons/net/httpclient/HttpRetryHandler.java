/*
 * Decides, for a failed attempt, whether an HTTP request should be retried.
 */
package com.velronia.commons.net.httpclient;

public interface HttpRetryHandler {

	public boolean shouldRetry(LookupStrings lookupStrings, HttpRequest request,
						       HttpRecoverableException exception, int executionCount,
						       boolean requestSent);
  	
}
