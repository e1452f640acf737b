package com.velronia.storage;

/**
 * Creates an empty record
 *  
 */
public interface FeedFactory {

	/**
	 * Creates an empty Persistable object.
	 * 
	 * @return A Persistable instance
	 */
	public Persistable create();
}
