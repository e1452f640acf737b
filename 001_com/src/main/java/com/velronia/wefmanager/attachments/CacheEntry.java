/*
 * Package-visible holder pairing a key with a timestamp and a count.
 */
package com.velronia.wefmanager.attachments;

class CacheEntry{
	long timestamp = 0;
	int count = 0;
	String key = null;
}
