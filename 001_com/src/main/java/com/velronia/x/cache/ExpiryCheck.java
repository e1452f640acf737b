/*
 * Decides from a path and its modification time whether something is stale.
 */
package com.velronia.x.cache;

public interface ExpiryCheck {

	boolean isStale(String path, long lastModified);

}
