/*
 * getStatusCode turns NONE into 0, FRESH into -1 and the three others into 1.
 */
package com.velronia.wefmanager.users;

/**
 * The two-factor state of a user that UserHolder.getStatus reads from the user's auth entry.
 */
public enum CacheStatus {
	NONE, FRESH, PRIMARY, SECONDARY, TERTIARY
}
