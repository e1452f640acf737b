/*
 * Resolver that accepts every key and value, so no entry is skipped.
 */
package com.velronia.cache;

public class NullConflictResolver implements ConflictResolver {

	@Override
	public String resolve(String key, String value) {
		return null;
	}

}
