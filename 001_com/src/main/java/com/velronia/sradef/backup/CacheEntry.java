/*
 * Holds one cached resource as a key plus three normalized strings, which ResourceCache combines
 * into a value.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.util.Labeled;

import unnamed.StringDecoder;

/**
 * An entry of the ResourceCache: three normalized values stored under a key.
 * 
 */
class CacheEntry implements Labeled {
	final ResourceCache owner;
	String first;
	String third;
	String key;
	String second;
	@Override
	public String getDescription() {
		return key + StringDecoder.decode("") + third + StringDecoder.decode("") + second + StringDecoder.decode("") + first;
	}
	@Override
	public String getName() {
		return key;
	}
	
	/**
	 * Joins content, suffix and prefix in that order with decoded separators, and getDescription
	 * puts the key in front of the same sequence.
	 */
	public String getValue() {
		return third + StringDecoder.decode("") + second + StringDecoder.decode("") + first;
	}
	
	CacheEntry(ResourceCache owner, String key, String prefix, String suffix, String content) {
		this.owner = owner;
		this.key = key;
		// Values are normalized once at construction, so the getters return the stored text.
		this.first = FileUtil2.normalize(prefix);
		this.second = FileUtil2.normalize(suffix);
		this.third = FileUtil2.normalize(content);
	}
	
}
