package com.velronia.cache;

public interface ConflictResolver {
	
	/**
	 * Checks a key and a value before they are added. An error message may be returned by this 
	 * method; whereupon it will be logged and the entry skipped. 
	 * @return an error message, or null if the entry may be added
	 */
	String resolve( String key, String value );
}
